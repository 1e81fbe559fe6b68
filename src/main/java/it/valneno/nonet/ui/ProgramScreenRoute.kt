package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.focus.FocusSessionManager

/**
 * Route composable che ospita la [ProgramScreen].
 *
 * I callback di navigazione aprono la creazione e la modifica delle
 * programmazioni e la tab "app" con `navigate { launchSingleTop = true }`.
 */
internal class ProgramScreenRoute(
    private val focusSessionManager: FocusSessionManager,
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each value fills one path segment of the route, so modeId and scheduleId must not
        // contain a slash. Unlike the "apps" call below, these pushes have no launchSingleTop.
        ProgramScreen(
            focusSessionManager = focusSessionManager,
            onCreateSchedule = { modeId ->
                navController.navigate("schedule/create/$modeId")
            },
            onEditSchedule = { modeId, scheduleId ->
                navController.navigate("schedule/edit/$modeId/$scheduleId")
            },
            onOpenApps = {
                // Apre la tab "App" senza duplicarla in cima al back-stack.
                navController.navigate("apps") {
                    launchSingleTop = true
                }
            },
        )
    }
}
