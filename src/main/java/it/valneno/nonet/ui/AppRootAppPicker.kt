package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

/**
 * App picker route content; its two callbacks open the "preset/create" route or the edit route for
 * a given mode id.
 */
internal class AppRootAppPicker(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Callbacks are remembered and only rebuilt when navController changes. Each callback has
        // its own remembered slot, so the two lambdas are stored and rebuilt independently.
        val onCreatePreset = remember(navController) { { navController.navigate("preset/create") } }
        // The mode id is appended to the route as is: for modeId "focus1" the route is
        // "preset/edit/focus1".
        val onEditPreset = remember(navController) {
            { modeId: String -> navController.navigate("preset/edit/$modeId") }
        }
        AppPickerScreen(focusSessionManager, onCreatePreset, onEditPreset)
    }
}
