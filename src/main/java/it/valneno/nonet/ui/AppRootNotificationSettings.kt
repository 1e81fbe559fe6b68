package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Notification settings route content; the back stack entry is never read.
 */
internal class AppRootNotificationSettings(
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Callback is remembered and only rebuilt when navController changes, so it pops the
        // current controller's stack.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        NotificationSettingsScreen(onBack)
    }
}
