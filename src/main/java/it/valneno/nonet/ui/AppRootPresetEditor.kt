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
 * Preset editor route content with no mode id; the entry's arguments are never read.
 */
internal class AppRootPresetEditor(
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
      traceEventStart(1801362187, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:238)",
      )
    }
    // Callback is remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-135996076)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // The lambda is built once per navController instance and otherwise read back from the slot.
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
    // Mode id is null here, unlike AppRootPresetEditorWithMode, which passes the "modeId"
    // argument.
    PresetEditorScreen(focusSessionManager, null, onBack, composer, 48)
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
