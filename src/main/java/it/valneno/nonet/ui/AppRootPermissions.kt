package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Permissions route content; back navigation pops this entry off the stack.
 */
internal class AppRootPermissions(
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Callback is remembered and only rebuilt when navController changes. PermissionsScreen
        // receives the same callback instance until navController changes.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        PermissionsScreen(onBack)
    }
}
