package it.valneno.nonet.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionTrigger
import it.valneno.nonet.modes.ModeStore
import it.valneno.nonet.nfc.NfcScanActivity
import it.valneno.nonet.util.Permissions
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Home tab. Focus off: the active mode, today's schedules, the start of a session and the program
 * promo. Focus on: elapsed time, the session counters, SOS and the way to end it with the Pod.
 */
@Composable
fun HomeScreen(
    focusSessionManager: FocusSessionManager,
    onOpenPermissions: () -> Unit,
    onOpenProgramHub: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { ModeStore(context) }

    val modes by store.modesFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val activeModeId by store.activeModeIdFlow.collectAsStateWithLifecycle(initialValue = "")
    val activeMode = modes.firstOrNull { it.id == activeModeId } ?: modes.firstOrNull()
    val focusOn by focusSessionManager.focusOnFlow().collectAsStateWithLifecycle(initialValue = false)
    val pairedTagId by focusSessionManager.pairedTagIdFlow().collectAsStateWithLifecycle(initialValue = "")

    // One clock for the elapsed time and the SOS countdown, ticking every second.
    val tick = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(focusOn) {
        while (focusOn) {
            tick.value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val sosDisabled = remember { mutableStateOf<SosDisabledUi?>(null) }

    fun openNfc(mode: String) {
        context.startActivity(
            Intent(context, NfcScanActivity::class.java).putExtra(NfcScanActivity.EXTRA_MODE, mode),
        )
    }

    NonetScrollPage(spacing = 18.dp) {
        if (focusOn) {
            FocusActiveContent(
                focusSessionManager = focusSessionManager,
                tick = tick,
                sosDisabled = sosDisabled,
                onSos = { scope.launch { runEmergencyUnbrick(focusSessionManager, tick, sosDisabled) } },
                onEndSos = { scope.launch { endEmergencyUnbrickNow(focusSessionManager) } },
                onScanToUnlock = { openNfc(NfcScanActivity.MODE_DEFAULT) },
            )
            return@NonetScrollPage
        }

        // Active mode.
        NonetShadowCard {
            NonetSectionLabel(stringResource(R.string.program_active_preset_label))
            Text(
                activeMode?.name ?: stringResource(R.string.home_default_mode_name),
                color = Color.Black,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            )
        }

        // Today's schedules, from every mode.
        val today = LocalDate.now().dayOfWeek
        val todayProgram = modes.flatMap { mode ->
            mode.schedules
                .filter { it.enabled && (it.daysOfWeek.isEmpty() || today in it.daysOfWeek) }
                .map { TodayProgram(mode.name, it) }
        }.sortedWith(compareBy({ it.schedule.startHour }, { it.schedule.startMinute }))
        NonetShadowCard {
            NonetSectionLabel(stringResource(R.string.home_schedule_today))
            if (todayProgram.isEmpty()) {
                Text(stringResource(R.string.home_no_schedule), color = NonetMuted)
            }
            todayProgram.forEach { row ->
                val s = row.schedule
                Text(
                    "${formatHourMinute(s.startHour, s.startMinute)} - ${formatHourMinute(s.endHour, s.endMinute)} · ${row.modeName}",
                    color = Color.Black,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(stringResource(R.string.home_schedule_automatic), color = NonetMuted)
            }
        }

        // A permission that blocking needs is missing: lead to the permissions screen.
        if (!Permissions.isAccessibilityServiceEnabled(context)) {
            NonetShadowCard(modifier = Modifier.clickable(onClick = onOpenPermissions)) {
                NonetBadge(stringResource(R.string.perm_required_badge), containerColor = NonetPink, contentColor = Color.White)
                Text(stringResource(R.string.perm_accessibility_title), color = Color.Black,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Text(stringResource(R.string.permissions_next_step) + " →", color = Color.Black)
            }
        }

        // Start: the Pod ends the session, so none starts before one is paired.
        if (pairedTagId.isBlank()) {
            NonetPrimaryButton(
                text = stringResource(R.string.home_pair_pod_first),
                onClick = { openNfc(NfcScanActivity.MODE_PAIR_TAG) },
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                NonetPrimaryButton(
                    text = stringResource(R.string.home_start),
                    onClick = {
                        scope.launch {
                            applyActiveMode(activeMode, focusSessionManager, store)
                            focusSessionManager.startFocus(SessionTrigger.MANUAL)
                        }
                    },
                )
                Spacer(Modifier.padding(4.dp))
                Text(stringResource(R.string.home_tap_to_activate), color = NonetMuted)
            }
        }

        // Promo of the program hub.
        NonetShadowCard(containerColor = NonetDark, modifier = Modifier.clickable(onClick = onOpenProgramHub)) {
            Text(stringResource(R.string.home_promo_title), color = NonetNeon,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            Text(stringResource(R.string.home_promo_body), color = Color.White)
            Text(stringResource(R.string.home_promo_cta) + " →", color = NonetNeon,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
        }
    }
}

@Composable
private fun FocusActiveContent(
    focusSessionManager: FocusSessionManager,
    tick: androidx.compose.runtime.State<Long>,
    sosDisabled: androidx.compose.runtime.MutableState<SosDisabledUi?>,
    onSos: () -> Unit,
    onEndSos: () -> Unit,
    onScanToUnlock: () -> Unit,
) {
    val startMillis by focusSessionManager.focusStartMillisFlow().collectAsStateWithLifecycle(initialValue = 0L)
    val attempts by focusSessionManager.blockedOpenAttemptsFlow().collectAsStateWithLifecycle(initialValue = 0)
    val sabotage by focusSessionManager.sabotageAttemptsFlow().collectAsStateWithLifecycle(initialValue = 0)
    val sosUntil by focusSessionManager.sosUntilMillisFlow().collectAsStateWithLifecycle(initialValue = 0L)
    val now = tick.value
    val elapsed = if (startMillis in 1..now) formatClock(now - startMillis) else "00:00:00"

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.focus_active_title), color = Color.Black,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
        NonetBadge(stringResource(R.string.focus_badge_concentrated))
    }
    NonetShadowCard {
        NonetSectionLabel(stringResource(R.string.stats_focus_time))
        Text(elapsed, color = Color.Black, style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold))
        Text("${stringResource(R.string.stats_open_attempts)}: $attempts", color = Color.Black)
        Text("${stringResource(R.string.stats_sabotage_attempts)}: $sabotage", color = Color.Black)
    }

    if (now < sosUntil) {
        NonetShadowCard(containerColor = NonetSoftGreen) {
            NonetBadge(stringResource(R.string.sos_active_label))
            Text(stringResource(R.string.sos_title), color = Color.Black,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
            Text(stringResource(R.string.sos_body), color = Color.Black)
            Text(formatClock(sosUntil - now), color = Color.Black,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
        }
        NonetPrimaryButton(text = stringResource(R.string.sos_end_button), onClick = onEndSos)
    } else {
        NonetPrimaryButton(text = stringResource(R.string.focus_sos_button), onClick = onSos,
            containerColor = Color.White)
        sosDisabled.value?.let { disabled ->
            NonetShadowCard(containerColor = Color(0xFFFFF0F0)) {
                NonetBadge(stringResource(R.string.sos_disabled_badge), containerColor = NonetPink, contentColor = Color.White)
                Text(stringResource(R.string.sos_disabled_home), color = Color.Black,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Text("${stringResource(R.string.sos_disabled_uses_label)}: ${disabled.usedCount}/3", color = Color.Black)
                Text(
                    "${stringResource(R.string.sos_disabled_timer_label)} " +
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(disabled.nextAvailableAtMillis)),
                    color = Color.Black,
                )
            }
        }
    }

    NonetPrimaryButton(text = stringResource(R.string.focus_scan_to_unlock), onClick = onScanToUnlock)
}

/** 3,723,000 ms gives "01:02:03". */
private fun formatClock(millis: Long): String {
    val total = millis.coerceAtLeast(0) / 1000
    return "%02d:%02d:%02d".format(total / 3600, (total % 3600) / 60, total % 60)
}
