package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import it.valneno.nonet.focus.FocusSessionManager

/**
 * Route composable che ospita la [StatsScreen].
 */
internal class StatsScreenRoute(
    private val focusSessionManager: FocusSessionManager,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The stats read their totals from the route's session manager.
        StatsScreen(focusSessionManager = focusSessionManager)
    }
}
