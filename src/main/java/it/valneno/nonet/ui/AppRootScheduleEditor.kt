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
 * Schedule editor route content reached with a mode id but no schedule id.
 */
internal class AppRootScheduleEditor(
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
      traceEventStart(-279221491, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:258)",
      )
    }
    var modeId: String
    val arguments = backStackEntry.arguments
    // modeId is typed non-null, so a missing bundle or "modeId" key falls back to an empty string
    // instead of null.
    modeId = arguments?.getString("modeId") ?: ""
    // Callback is remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-135964876)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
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
    // No schedule id is passed; AppRootScheduleEditorWithSchedule passes the "scheduleId" argument
    // instead.
    ScheduleEditorScreen(focusSessionManager, modeId, null, onBack, composer, 384)
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
