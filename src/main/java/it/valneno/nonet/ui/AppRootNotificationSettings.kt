package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Notification settings route content; the back stack entry is never read.
 */
internal class AppRootNotificationSettings(
  private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (
      isTraceInProgress()
    ) {
      traceEventStart(-1473662178, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:228)",
      )
    }
    // Callback is remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-136010476)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // A different navController instance, or an unwritten slot, rebuilds the lambda so it pops the
    // current controller's stack.
    if (changedInstance || remembered === Composer.Empty) {
      val callback: Function0<Unit> = {
        navController.popBackStack()
      }
      remembered = callback
      composer.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onBack = remembered as Function0<Unit>
    composer.endReplaceGroup()
    NotificationSettingsScreen(onBack,
        composer, 0
    )
    // Closes the trace section only when tracing is active, matching the guard before
    // traceEventStart.
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
