package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

/**
 * Home route content; HomeScreen gets the session manager and a callback that opens the
 * "permissions" route.
 */
internal class AppRootHome(
    private val focusSessionManager: FocusSessionManager,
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
      traceEventStart(-434372192, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:159)",
      )
    }
    // Callback is remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-136111902)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // Composer.Empty marks a slot never written, so the first composition always stores a
    // callback.
    if (changedInstance || remembered === Composer.Empty) {
      val callback: Function0<Unit> = {
        navController.navigate("permissions")
      }
      remembered = callback
      composer.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onOpenPermissions = remembered as Function0<Unit>
    composer.endReplaceGroup()
    // The remembered lambda keeps its identity across recompositions, so HomeScreen is not handed
    // a new callback each time.
    HomeScreen(focusSessionManager,
        onOpenPermissions, composer, 0
    )
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
