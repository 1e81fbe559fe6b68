/*
 * Renders the preset editor for a route carrying a mode id, reading the "modeId" argument from the
 * back-stack entry and passing it with the session manager and a stack-popping back callback to
 * PresetEditorScreen.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

internal class AppRootPresetEditorWithMode(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Stays null when the entry has no arguments bundle or no such key.
        val modeId: String? = backStackEntry.arguments?.getString("modeId")
        // Callback is remembered and only rebuilt when navController changes.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        PresetEditorScreen(focusSessionManager, modeId, onBack)
    }
}
