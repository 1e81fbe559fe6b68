/*
 * Shows the program hub with no magic link and, from it, navigates to
 * "nonet_program/magic_link_request". The ProgramViewModel comes from the current
 * ViewModelStoreOwner, so any screen resolving ProgramViewModel from the same owner works on the
 * same instance.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.program.ui.ProgramRootScreen
import it.valneno.nonet.program.ui.ProgramViewModel

/**
 * Route composable per l'hub del programma.
 *
 * Mostra `ProgramRootScreen` senza token e apre la richiesta del magic link.
 * Il [viewModel] viene preso da [LocalViewModelStoreOwner.current].
 */
internal class ProgramRootRoute(
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing owner throws IllegalStateException here.
        val owner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        val vm: it.valneno.nonet.program.ui.ProgramViewModel =
            viewModel(viewModelStoreOwner = owner)
        // navigate is called without launchSingleTop, so each request pushes a new request entry
        // on top of this hub.
        ProgramRootScreen(
            model = vm,
            onNavigateToMagicLinkRequest = { navController.navigate("nonet_program/magic_link_request") },
        )
    }
}
