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
 * Schedule editor route content reached with both a mode id and a schedule id.
 */
internal class AppRootScheduleEditorWithSchedule(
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
      traceEventStart(-1319513330, changed, -1,
          "it.valneno.nonet.ui.AppRoot.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppRoot.kt:273)",
      )
    }
    var modeId: String
    val arguments = backStackEntry.arguments
    // Same empty-string fallback as AppRootScheduleEditor, so modeId is never null.
    modeId = arguments?.getString("modeId") ?: ""
    // Unlike modeId, scheduleId has no fallback: a missing bundle or key passes null through to
    // ScheduleEditorScreen.
    val scheduleId = backStackEntry.arguments?.getString("scheduleId")
    // Callback is remembered and only rebuilt when navController changes
    composer.startReplaceGroup(-135942284)
    val changedInstance = composer.changedInstance(navController)
    var remembered = composer.rememberedValue()
    // The back callback is rebuilt only when navController changes or the slot is still unwritten.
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
    ScheduleEditorScreen(
        focusSessionManager, modeId, scheduleId,
        onBack, composer, 0
    )
    if (
      isTraceInProgress()
    ) {
      traceEventEnd()
    }
  }
}
