/*
 * Renders the schedule editor for a mode: the "modeId" route argument, null for the schedule
 * argument and a stack-popping back callback go to ScheduleEditorScreen.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

internal class AppRootScheduleEditor(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or key falls back to an empty string, so modeId is never
        // null.
        val modeId: String = backStackEntry.arguments?.getString("modeId") ?: ""
        // Callback is remembered and only rebuilt when navController changes.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        ScheduleEditorScreen(focusSessionManager, modeId, null, onBack)
    }
}
