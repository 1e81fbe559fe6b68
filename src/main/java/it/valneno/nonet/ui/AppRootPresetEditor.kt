/*
 * Renders the preset editor without reading any route argument, giving PresetEditorScreen the
 * session manager and a back callback that pops the navigation stack.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

internal class AppRootPresetEditor(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Callback is remembered and only rebuilt when navController changes.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Null stands where AppRootPresetEditorWithMode passes the route's modeId.
        PresetEditorScreen(focusSessionManager, null, onBack)
    }
}
