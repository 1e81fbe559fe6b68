package it.valneno.nonet.program.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay

/**
 * Root del modulo.
 *
 * Router interno:
 *   - magic link presente → schermata di consumo del magic link
 *   - attivo → tab "Oggi / Calendario / Statistiche"
 *   - altrimenti → form di attivazione
 */
@Composable
fun ProgramRootScreen(
    model: ProgramViewModel = viewModel(),
    onActivated: () -> Unit = {},
    // Magic-link flow — se il chiamante passa il token, questo composable
    // mostra la schermata di consumo anziché il form di attivazione.
    magicLink: String? = null,
    onMagicConsumeFinished: () -> Unit = {},
    // Opens the magic-link request screen from the activation form.
    onNavigateToMagicLinkRequest: () -> Unit = {},
) {
    val activated by model.isActivated.collectAsStateWithLifecycle()

    if (magicLink != null) {
        ProgramMagicLinkConsumeScreen(model, magicLink)

        // Quando il consumo non è più in corso, attende 1,5 s e notifica il chiamante.
        val consumeState by model.magicConsumeState.collectAsStateWithLifecycle()
        // Keyed on the state, so each change cancels a pending delay and restarts it. The callback
        // runs only after the state has stayed non-Working for 1.5 s, including an initial state
        // that is not Working.
        LaunchedEffect(consumeState) {
            if (consumeState !is ProgramViewModel.MagicConsumeState.Working) {
                delay(1500)
                onMagicConsumeFinished()
            }
        }
        // While a magic link is present, the activation form and tabs are never shown, whatever
        // the activation state.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!activated) {
            ProgramActivationScreen(model, onActivated, onNavigateToMagicLinkRequest)
        } else {
            ActivatedTabs(model)
        }
    }
}

@Composable
private fun ActivatedTabs(model: ProgramViewModel) {
    val tabs = listOf("Oggi", "Calendario", "Statistiche")
    // Plain remember: the selection resets to the first tab whenever these tabs leave composition.
    var selected by remember { mutableStateOf(0) }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Material 3: PrimaryTabRow è la vera tab-bar.
        PrimaryTabRow(
            selectedTabIndex = selected,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            tabs.forEachIndexed { index, label ->
                Tab(
                    selected = selected == index,
                    onClick = { selected = index },
                    text = { Text(label) },
                )
            }
        }
        // Indices must follow the order of the tabs list; any other value renders no content below
        // the tab row.
        when (selected) {
            0 -> ProgramTodayScreen(model)
            1 -> ProgramCalendarScreen(model)
            2 -> ProgramStatsScreen(model)
        }
    }
}
