/*
 * Renders the outcome of redeeming a magic-link token by collecting the view model's consume state
 * and starting the consumption as a side effect keyed on the token. Data moves one way: the view
 * model call updates magicConsumeState, the collected state recomposes the screen, and the when
 * picks one of three centered panels. The screen keeps no state of its own, so what it shows
 * depends only on the view model.
 */
package it.valneno.nonet.program.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Consumes the magic-link token once per token and shows the progress,
 * success or error state of the view model.
 */
@Composable
fun ProgramMagicLinkConsumeScreen(viewModel: ProgramViewModel, magicToken: String) {
    // This overload applies only to a StateFlow, so a current value is always available;
    // collection pauses below STARTED and the latest value shows on return.
    val state by viewModel.magicConsumeState.collectAsStateWithLifecycle()

    // Keyed on magicToken, the effect runs on first composition and again only for a different
    // token; recompositions caused by state changes don't restart it, but leaving and re-entering
    // composition does.
    LaunchedEffect(magicToken) { viewModel.consumeMagicLink(magicToken) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        // The delegated state property can't be smart-cast, so binding it to s is what lets the
        // Error branch read message.
        when (val s = state) {
            is ProgramViewModel.MagicConsumeState.Working -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(40.dp))
                    Text(
                        "Ti sto facendo rientrare…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            is ProgramViewModel.MagicConsumeState.Success -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A fixed ARGB color independent of the theme, unlike the error mark, which
                    // follows colorScheme.
                    Text("✓", fontSize = 48.sp, color = Color(0xFF34A853))
                    Text("Bentornato", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Il tuo programma è di nuovo attivo.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            is ProgramViewModel.MagicConsumeState.Error -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("✗", fontSize = 48.sp, color = MaterialTheme.colorScheme.error)
                    Text("Link non valido o scaduto", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    // The heading stays the same for every failure, and only this view-model
                    // message varies with the cause.
                    Text(
                        s.message,
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
