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
        // The route's focusSessionManager is passed as elapsedProvider, so the stats read elapsed
        // time from that same session manager.
        StatsScreen(elapsedProvider = focusSessionManager)
    }
}
