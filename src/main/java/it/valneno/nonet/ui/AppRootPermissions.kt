package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Permissions route content; back navigation pops this entry off the stack.
 */
internal class AppRootPermissions(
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
      traceEventStart(1781013279, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:233)",
      )
    }
    // Callback is remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-136004876)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // Composer.Empty means the slot is unwritten, as on first composition; a changed navController
    // also forces a new lambda.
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
    // PermissionsScreen receives the same callback instance until navController changes.
    PermissionsScreen(onBack, composer, 0)
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
