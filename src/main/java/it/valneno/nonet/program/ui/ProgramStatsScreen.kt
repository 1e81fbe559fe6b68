package it.valneno.nonet.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Le statistiche del programma, nel colore del livello. */
@Composable
fun ProgramStatsScreen(model: ProgramViewModel) {
    val streakCurrent by model.streakCurrent.collectAsStateWithLifecycle()
    val streakBest by model.streakBest.collectAsStateWithLifecycle()
    val totalDone by model.totalDone.collectAsStateWithLifecycle()
    val totalPostponed by model.totalPostponed.collectAsStateWithLifecycle()
    val levelColor = runCatching { Color(android.graphics.Color.parseColor(model.levelColorHex())) }
        .getOrDefault(Color(0xFF0A0A0A))

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatBox("Serie attuale", streakCurrent, levelColor, Modifier.weight(1f))
            StatBox("Serie migliore", streakBest, levelColor, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatBox("Task fatti", totalDone, levelColor, Modifier.weight(1f))
            StatBox("Rimandati", totalPostponed, levelColor, Modifier.weight(1f))
        }
    }
}

@Composable
private fun StatBox(label: String, value: Int, color: Color, modifier: Modifier) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(value.toString(), fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Color.White)
        Text(label, fontSize = 13.sp, color = Color.White)
    }
}
