/*
 * Renders the end-of-session summary for one SessionRecord: a title and headline duration, a
 * bordered card of detail rows, a closing sentence, and two navigation actions.
 * SessionReplayScreen builds the layout and delegates each card line to ReplayRow. sessionTimeSlot
 * turns the start timestamp into a part of the day, and replayCopy picks the closing text from
 * duration and SOS count. The screen changes no data of its own; leaving it goes only through the
 * onHome and onViewStats callbacks supplied by the caller.
 */
package it.valneno.nonet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.valneno.nonet.focus.SessionRecord
import it.valneno.nonet.ui.setup.BrutalistButton
import java.time.Instant
import java.time.ZoneId

/**
 * Schermata di riepilogo brutalist.
 * Mostra il risultato della sessione: successo o tradimento (SOS).
 */
@Composable
fun SessionReplayScreen(
    session     : SessionRecord,
    onHome      : () -> Unit,
    onViewStats : () -> Unit,
) {
    // Set to true right after the first composition; LaunchedEffect keyed on Unit runs once while
    // the screen stays composed, so recompositions do not run it again.
    var appeared by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { appeared = true }

    // Top-centring the width-capped column keeps the content in a centred strip of at most
    // NonetMaxContentWidth on wide screens.
    Box(
        modifier         = Modifier.fillMaxSize().background(NonetCanvas),
        contentAlignment = Alignment.TopCenter,
    ) {
        // SpaceBetween spreads the five children (top spacer, title block, card, closing text,
        // buttons) over the full height; the system-bar paddings keep them clear of the status and
        // navigation bars.
        Column(
            modifier = Modifier.widthIn(max = NonetMaxContentWidth).fillMaxWidth().fillMaxHeight()
                .statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
            verticalArrangement   = Arrangement.SpaceBetween,
            horizontalAlignment   = Alignment.CenterHorizontally,
        ) {
            // As a SpaceBetween child this spacer sets a minimum 40dp gap above the title rather
            // than a fixed offset.
            Spacer(Modifier.height(40.dp))

            // ── 1. TITOLO + SOTTOTITOLO ───────────────────────────────────────────
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The text and the colour use different tests: the text needs both completed and
                // zero SOS, while the colour checks only sosCount. An incomplete session with
                // sosCount 0 therefore reads "SESSIONE CON SOS" but is drawn in the dimmed-red
                // neon colour.
                Text(
                    text       = if (session.completed && session.sosCount == 0) "SESSIONE COMPLETATA" else "SESSIONE CON SOS",
                    style      = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp),
                    color      = if (session.sosCount == 0) NonetNeon.copy(red = NonetNeon.red * 0.8f) else NonetViolet,
                )
                Spacer(Modifier.height(8.dp))
                // The headline reuses the record's own formattedDuration, so it matches the DURATA
                // row in the card.
                Text(
                    text       = "${session.formattedDuration} offline",
                    style      = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.ExtraBold),
                    color      = Color.Black,
                )
            }

            // ── 2. CARD BRUTALIST con dettagli ───────────────────────────────────
            Box(contentAlignment = Alignment.TopStart) {
                // Ombra brutalist
                Box(Modifier.matchParentSize().offset(4.dp, 4.dp).background(Color.Black))
                // Card frontale
                Column(
                    modifier = Modifier.fillMaxWidth().border(2.dp, Color.Black).background(Color.White)
                ) {
                    // Rows are separated by 1dp black lines at 10% alpha, and each line is placed
                    // only between two rows.
                    ReplayRow(emoji = "⚡", label = "MODALITÀ", value = session.profileName)
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(alpha = 0.1f)))
                    // With sosCount 0 this shows "Nessuno" and the trophy; with 3 it shows "3" and
                    // the red circle.
                    ReplayRow(
                        emoji = if (session.sosCount == 0) "🏆" else "🔴",
                        label = "SOS USATI",
                        value = if (session.sosCount == 0) "Nessuno" else session.sosCount.toString(),
                    )
                    // The divider and the BOSS row appear together, only when the name has
                    // non-whitespace characters, so a blank name leaves no stray divider.
                    if (session.enemyAppName.isNotBlank()) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(alpha = 0.1f)))
                        ReplayRow(emoji = "🔥", label = "BOSS", value = session.enemyAppName)
                    }
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(alpha = 0.1f)))
                    ReplayRow(emoji = "🕐", label = "FASCIA ORARIA", value = sessionTimeSlot(session.startMs))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(alpha = 0.1f)))
                    ReplayRow(emoji = "⏱️", label = "DURATA", value = session.formattedDuration)
                }
            }

            // ── 3. COPY EMOTIVO ───────────────────────────────────────────────────
            Text(
                text       = replayCopy(session.durationMinutes, session.sosCount),
                modifier   = Modifier.padding(horizontal = 8.dp),
                style      = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Normal),
                color      = NonetMuted,
                textAlign  = TextAlign.Center,
                fontStyle  = FontStyle.Italic,
            )

            // ── 4. PULSANTI ───────────────────────────────────────────────────────
            Column(modifier = Modifier.padding(bottom = 48.dp)) {
                BrutalistButton(text = "VAI ALLA HOME", onClick = onHome)
                Spacer(Modifier.height(12.dp))
                // clickable comes before padding, so the 10dp vertical padding is part of the tap
                // area of the secondary link.
                Box(
                    modifier         = Modifier.fillMaxWidth().clickable(onClick = onViewStats).padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text       = "Vedi Statistiche",
                        style      = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        color      = NonetMuted,
                        textDecoration = TextDecoration.Underline,
                    )
                }
            }
        }
    }
}

@Composable
private fun ReplayRow(emoji: String, label: String, value: String) {
    Row(
        modifier            = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment   = Alignment.CenterVertically,
    ) {
        Text(text = emoji, fontSize = 18.sp, modifier = Modifier.width(24.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp), color = NonetMuted)
            Text(text = value, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), color = Color.Black)
        }
    }
}

/**
 * Reads the hour in the device's current default time zone, not the zone where the session ran.
 * For example, a start at 13:30 local gives hour 13, which is "Pranzo", and hours 23 and 0 to 5
 * give "Notte".
 */
private fun sessionTimeSlot(startMs: Long): String {
    val h = Instant.ofEpochMilli(startMs).atZone(ZoneId.systemDefault()).hour
    return when (h) {
        in 6..11  -> "Mattina"
        in 12..14 -> "Pranzo"
        in 15..18 -> "Pomeriggio"
        in 19..22 -> "Sera"
        else      -> "Notte"
    }
}

/**
 * Branches are tested in order and the first match wins. Zero-SOS sessions are split by minutes
 * into 60 or more, 30 to 59, and under 30, so 45 minutes gives the second line. Any sosCount of 2
 * or more gets the fourth line whatever the duration, and exactly 1 falls through to else.
 */
private fun replayCopy(minutes: Int, sos: Int): String = when {
    sos == 0 && minutes >= 60 -> "Ora di punta senza distrazioni. Questo si chiama vivere."
    sos == 0 && minutes >= 30 -> "Nessun SOS. Il telefono ha perso. Tu hai vinto."
    sos == 0                  -> "Breve ma senza cedimenti. Rispettabile."
    sos >= 2                  -> "Hai resistito il tempo necessario. Ma il telefono aveva le chiavi di riserva."
    else                      -> "Un SOS non è una sconfitta. È solo evidenza statistica."
}
