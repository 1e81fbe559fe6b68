package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

/**
 * Route composable che ospita la [MoreScreen] per la tab "Altro".
 *
 * Delega i callback di navigazione verso notifiche, permessi e hub del programma.
 */
internal class MoreScreenRoute(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // These pushes set no launchSingleTop, so repeated taps stack duplicate entries.
        // "nonet_program" is the hub route that ProgramTokenRoute pops back to.
        MoreScreen(
            focusSessionManager = focusSessionManager,
            onOpenNotifications = { navController.navigate("notifications") },
            onOpenPermissions = { navController.navigate("permissions") },
            onOpenStory = { navController.navigate("nonet_program") },
        )
    }
}
