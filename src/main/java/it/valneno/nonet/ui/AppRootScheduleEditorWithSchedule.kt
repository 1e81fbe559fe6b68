/*
 * Renders the schedule editor for a given schedule, reading "modeId" and "scheduleId" from the
 * back-stack entry and passing both, with a stack-popping back callback, to ScheduleEditorScreen.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

internal class AppRootScheduleEditorWithSchedule(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val modeId: String = backStackEntry.arguments?.getString("modeId") ?: ""
        // Unlike modeId, scheduleId gets no fallback and stays null when absent, the same value
        // AppRootScheduleEditor passes outright.
        val scheduleId = backStackEntry.arguments?.getString("scheduleId")
        // The back callback is rebuilt only when navController changes.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        ScheduleEditorScreen(focusSessionManager, modeId, scheduleId, onBack)
    }
}
