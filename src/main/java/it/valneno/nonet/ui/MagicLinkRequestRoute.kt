/*
 * Shows the magic-link request screen, backed by a ProgramViewModel resolved from the
 * composition's current ViewModelStoreOwner, and pops one back-stack entry when the screen asks to
 * go back.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.valneno.nonet.program.ui.ProgramMagicLinkRequestScreen
import it.valneno.nonet.program.ui.ProgramViewModel

/**
 * Route composable per la schermata di richiesta del magic link.
 *
 * `onBack` invoca `navController.popBackStack()`.
 */
internal class MagicLinkRequestRoute(
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing owner throws IllegalStateException instead of creating a ViewModel with
        // nowhere to store it.
        val owner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        // Calling viewModel with the same owner and the default class-based key returns the
        // instance already stored there, so state set under that owner is visible here.
        val vm: it.valneno.nonet.program.ui.ProgramViewModel =
            viewModel(viewModelStoreOwner = owner)
        ProgramMagicLinkRequestScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
        )
    }
}
