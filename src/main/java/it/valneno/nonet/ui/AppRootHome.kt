package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

/**
 * Home route content; HomeScreen gets the session manager and callbacks that open the
 * "permissions" route and the program hub.
 */
internal class AppRootHome(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Callback is remembered and only rebuilt when navController changes. The remembered
        // lambda keeps its identity across recompositions, so HomeScreen is not handed a new
        // callback each time.
        val onOpenPermissions = remember(navController) { { navController.navigate("permissions") } }
        val onOpenProgramHub = remember(navController) { { navController.navigate("nonet_program") } }
        HomeScreen(focusSessionManager, onOpenPermissions, onOpenProgramHub)
    }
}
