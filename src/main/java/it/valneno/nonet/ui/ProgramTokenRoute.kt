/*
 * Shows the program hub for a magic-link token taken from the route's "token" argument and passes
 * it to ProgramRootScreen. When consumption ends, it returns to the "nonet_program" hub entry.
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
 * Route composable per l'hub del programma aperto con un token.
 *
 * - Token letto da `backStackEntry.arguments?.getString("token")` (stringa vuota se assente)
 * - `onMagicConsumeFinished` chiama `popBackStack("nonet_program", false)` per
 *   tornare all'hub.
 */
internal class ProgramTokenRoute(
    private val navController: NavHostController,
) {

    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Null arguments and a missing key both give an empty string, so the screen always
        // receives a non-null value.
        val token = backStackEntry.arguments?.getString("token").orEmpty()
        // A missing owner throws IllegalStateException rather than creating an unowned ViewModel.
        val owner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        val vm: it.valneno.nonet.program.ui.ProgramViewModel =
            viewModel(viewModelStoreOwner = owner)
        // With inclusive = false, "nonet_program" stays on the stack and only the entries above it
        // are removed. If that route is not on the stack, nothing is popped.
        ProgramRootScreen(
                model = vm,
                magicLink = token,
                onMagicConsumeFinished = { navController.popBackStack("nonet_program", false) },
        )
    }
}
