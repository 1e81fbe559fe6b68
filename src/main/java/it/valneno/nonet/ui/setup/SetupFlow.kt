package it.valneno.nonet.ui.setup

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.nfc.NfcScanActivity
import it.valneno.nonet.ui.NonetScrollPage
import it.valneno.nonet.ui.NonetMuted
import it.valneno.nonet.ui.NonetNeon
import it.valneno.nonet.ui.NonetSoftGreen
import it.valneno.nonet.ui.formatHourMinute
import kotlinx.coroutines.launch

/** I nemici predefiniti dell'onboarding; [completeSetup] li cerca per id. */
val enemyOptions: List<EnemyOption> = listOf(
    EnemyOption("tiktok", "TikTok", "🎵"),
    EnemyOption("instagram", "Instagram", "📸"),
    EnemyOption("youtube", "YouTube", "▶️"),
    EnemyOption("whatsapp", "WhatsApp", "💬"),
    EnemyOption("facebook", "Facebook", "👍"),
    EnemyOption("x", "X", "✖️"),
    EnemyOption("reddit", "Reddit", "👽"),
    EnemyOption("netflix", "Netflix", "🎬"),
)

/**
 * Onboarding: una schermata per ogni [SetupStep], con indietro e avanti. La conferma salva tutto
 * con [completeSetup], che fa passare AppRoot alla UI principale.
 */
@Composable
fun SetupFlow(manager: FocusSessionManager, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(SetupState()) }
    var step by remember { mutableStateOf(SetupStep.Intro) }
    val pairedTagId by manager.pairedTagIdFlow().collectAsStateWithLifecycle(initialValue = "")
    LaunchedEffect(pairedTagId) {
        if (pairedTagId.isNotBlank()) state.value = state.value.copy(podPaired = true)
    }
    val s = state.value
    val canGoOn = when (step) {
        SetupStep.Enemy -> s.selectedEnemyIds.isNotEmpty() || s.customEnemy.isNotBlank()
        SetupStep.Mode -> s.selectedMode != null
        else -> true
    }

    NonetScrollPage(spacing = 14.dp) {
        Text("${step.ordinal + 1}/${SetupStep.entries.size}", color = NonetMuted)
        when (step) {
            SetupStep.Intro -> {
                Title("Benvenuto in NONET")
                Body("Scegli le app che ti rubano il tempo: durante il focus restano chiuse finché non avvicini il tuo Pod.")
            }
            SetupStep.Enemy -> EnemyStep(state)
            SetupStep.Mode -> {
                Title("Scegli la tua Modalità")
                SetupModeOption.entries.forEach { option ->
                    Choice("${option.emoji} ${option.displayName}", option.tagline, s.selectedMode == option) {
                        state.value = s.copy(selectedMode = option)
                    }
                }
            }
            SetupStep.Schedule -> ScheduleStep(state)
            SetupStep.Pod -> {
                Title("Collega il tuo Pod")
                Body("Il Pod NFC avvia e ferma il focus. Puoi collegarlo anche più tardi.")
                if (s.podPaired) {
                    Choice("✓ Pod collegato", "", true) {}
                } else {
                    BrutalistButton("COLLEGA IL POD") {
                        context.startActivity(
                            Intent(context, NfcScanActivity::class.java)
                                .putExtra(NfcScanActivity.EXTRA_MODE, NfcScanActivity.MODE_PAIR_TAG),
                        )
                    }
                }
            }
            SetupStep.Confirm -> {
                Title("Tutto pronto")
                val enemies = enemyOptions.filter { it.id in s.selectedEnemyIds }.joinToString(", ") { it.displayName }
                    .ifBlank { s.customEnemy }
                Body("Nemico: $enemies")
                Body("Modalità: ${s.selectedMode?.displayName ?: "—"}")
                Body("Orario: " + when (s.scheduleChoice) {
                    ScheduleChoice.Suggested -> s.selectedMode?.scheduleSummary ?: "—"
                    ScheduleChoice.Custom ->
                        "${formatHourMinute(s.startHour, s.startMinute)}–${formatHourMinute(s.endHour, s.endMinute)}"
                    ScheduleChoice.None -> "Nessuno, a richiesta"
                })
                Body("Pod: " + if (s.podPaired) "collegato" else "da collegare")
            }
        }

        val last = step == SetupStep.Confirm
        BrutalistButton(
            text = when {
                last -> "INIZIA"
                step == SetupStep.Pod && !s.podPaired -> "SALTA"
                else -> "AVANTI"
            },
            enabled = canGoOn,
        ) {
            if (last) {
                scope.launch { completeSetup(context, onDone, state) }
            } else {
                step = SetupStep.entries[step.ordinal + 1]
            }
        }
        if (step != SetupStep.Intro) {
            Text(
                "← Indietro",
                color = Color.Black,
                modifier = Modifier.clickable { step = SetupStep.entries[step.ordinal - 1] }.padding(8.dp),
            )
        }
    }
}

@Composable
private fun EnemyStep(state: MutableState<SetupState>) {
    val s = state.value
    Title("Chi è il tuo nemico?")
    Body("Scegli una o più app, oppure scrivi la tua.")
    enemyOptions.forEach { option ->
        val selected = option.id in s.selectedEnemyIds
        Choice("${option.emoji} ${option.displayName}", "", selected) {
            state.value = s.copy(
                selectedEnemyIds = if (selected) s.selectedEnemyIds - option.id else s.selectedEnemyIds + option.id,
            )
        }
    }
    OutlinedTextField(
        value = s.customEnemy,
        onValueChange = { state.value = state.value.copy(customEnemy = it) },
        label = { Text("Altro nemico") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ScheduleStep(state: MutableState<SetupState>) {
    val s = state.value
    Title("Quando vuoi il focus?")
    Choice("Orario suggerito", s.selectedMode?.scheduleSummary ?: "", s.scheduleChoice == ScheduleChoice.Suggested) {
        state.value = s.copy(scheduleChoice = ScheduleChoice.Suggested)
    }
    Choice("Orario personalizzato", "Ogni giorno", s.scheduleChoice == ScheduleChoice.Custom) {
        state.value = s.copy(scheduleChoice = ScheduleChoice.Custom)
    }
    if (s.scheduleChoice == ScheduleChoice.Custom) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TimeInput("Inizio", s.startHour, s.startMinute, Modifier.weight(1f)) { h, m ->
                state.value = state.value.copy(startHour = h, startMinute = m)
            }
            TimeInput("Fine", s.endHour, s.endMinute, Modifier.weight(1f)) { h, m ->
                state.value = state.value.copy(endHour = h, endMinute = m)
            }
        }
    }
    Choice("Nessun orario", "Avvio il focus quando voglio", s.scheduleChoice == ScheduleChoice.None) {
        state.value = s.copy(scheduleChoice = ScheduleChoice.None)
    }
}

/** "HH:MM"; a text that does not parse keeps the last valid time. */
@Composable
private fun TimeInput(label: String, hour: Int, minute: Int, modifier: Modifier, onTime: (Int, Int) -> Unit) {
    var text by remember { mutableStateOf(formatHourMinute(hour, minute)) }
    OutlinedTextField(
        value = text,
        onValueChange = { value ->
            text = value
            val parts = value.split(":")
            val h = parts.getOrNull(0)?.toIntOrNull()
            val m = parts.getOrNull(1)?.toIntOrNull()
            if (parts.size == 2 && h != null && m != null && h in 0..23 && m in 0..59) onTime(h, m)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
    )
}

@Composable
private fun Title(text: String) {
    Text(text, color = Color.Black, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold))
}

@Composable
private fun Body(text: String) {
    Text(text, color = Color.Black, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun Choice(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .border(2.dp, Color.Black)
            .background(if (selected) NonetSoftGreen else Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(title, color = Color.Black, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        if (subtitle.isNotBlank()) Text(subtitle, color = NonetMuted)
    }
}

/** Il bottone dell'onboarding: nero su neon, bordo spesso; spento quando non si può proseguire. */
@Composable
fun BrutalistButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .border(3.dp, Color.Black)
            .background(if (enabled) NonetNeon else Color(0xFFE0E0E0))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) Color.Black else NonetMuted,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold))
    }
}
