package it.valneno.nonet.program.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Il task di oggi: cosa fare, perché, quanto dura e se serve il Pod. Si segna fatto (con una nota
 * facoltativa) o, quando il task lo permette, si rimanda.
 */
@Composable
fun ProgramTodayScreen(model: ProgramViewModel) {
    val context = LocalContext.current
    val task by model.todaysTask.collectAsStateWithLifecycle()
    val week by model.currentWeek.collectAsStateWithLifecycle()
    val day by model.currentDay.collectAsStateWithLifecycle()
    val streak by model.streakCurrent.collectAsStateWithLifecycle()
    val podDone by model.lastPodAutoCompletion.collectAsStateWithLifecycle()
    // Keyed on the task, so the note starts empty for each new task.
    var note by remember(task?.id) { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        podDone?.let { done ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x1A34A853)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("✓ Completato con il Pod", color = Color(0xFF34A853), fontWeight = FontWeight.SemiBold)
                Text("${done.title}: ${done.actualMinutes} min su ${done.targetMinutes}.", fontSize = 13.sp)
                TextButton(onClick = model::clearPodAutoCompletion, contentPadding = PaddingValues(0.dp)) { Text("OK") }
            }
        }

        Text("Settimana $week · Giorno $day", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("🔥 Serie: $streak", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

        val t = task
        if (t == null) {
            Text("Nessun task per oggi.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        Text(t.title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(t.instruction, fontSize = 15.sp)
        Text("Perché: ${t.why}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("⏱ ${t.estimatedMinutes} min", fontSize = 13.sp)
        if (t.pod.requiresPod) {
            Text("📡 Serve il Pod" + (t.pod.minutes?.let { ": sessione di $it min" } ?: ""), fontSize = 13.sp)
        }
        t.resources.forEach { resource ->
            TextButton(
                onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resource.url))) } },
                contentPadding = PaddingValues(0.dp),
            ) { Text("🔗 " + (resource.title ?: resource.url)) }
        }
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nota (facoltativa)") },
        )
        Button(
            onClick = { model.markTaskDone(t, note.trim().ifBlank { null }) },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White),
        ) { Text("Fatto", fontWeight = FontWeight.SemiBold) }
        if (t.canPostpone) {
            OutlinedButton(
                onClick = { model.postponeTask(t) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text("Rimanda") }
        }
    }
}
