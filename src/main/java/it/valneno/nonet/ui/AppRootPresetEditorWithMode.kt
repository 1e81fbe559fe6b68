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
 * Preset editor route content for an existing mode, identified by the "modeId" argument.
 */
internal class AppRootPresetEditorWithMode(
  private val focusSessionManager: FocusSessionManager,
  private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    composer: Composer,
    changed: Int,
  ) {
    if (
      isTraceInProgress()
    ) {
      traceEventStart(761070348, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:248)",
      )
    }
    var modeId: String?
    val arguments = backStackEntry.arguments
    // modeId stays null when the entry has no arguments bundle or no "modeId" key, and that null
    // reaches PresetEditorScreen unchanged.
    modeId = arguments?.getString("modeId")
    // Callback is remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-135981356)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // Rebuilt only on first composition or when navController is a different instance.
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
    PresetEditorScreen(focusSessionManager, modeId, onBack, composer, 0)
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
