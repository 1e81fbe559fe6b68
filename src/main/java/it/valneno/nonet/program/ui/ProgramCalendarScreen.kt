/*
 * Draws a five-week program calendar as rows of seven tappable day cells, and opens a bottom sheet
 * with the task for whichever day is tapped. A LaunchedEffect asks the view model for every day's
 * status and writes the results into a state map keyed "week-day". Each cell reads its status from
 * that map, and DayCell maps the status to colours through colorsFor. Tapping a cell stores the
 * matching TaskDay in selectedTask, which shows the sheet until it is dismissed.
 */
package it.valneno.nonet.program.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.program.content.TaskDay

/**
 * Calendario del programma: 5 settimane, una fila per settimana con le 7 celle
 * giorno. Lo stato di ogni giorno viene letto da [ProgramViewModel.dayStatus].
 *
 * Tap su una cella → [ModalBottomSheet] con il task del giorno.
 */
@Composable
fun ProgramCalendarScreen(
    viewModel: ProgramViewModel,
) {
    val currentWeek by viewModel.currentWeek.collectAsStateWithLifecycle()
    val currentDay by viewModel.currentDay.collectAsStateWithLifecycle()

    // Holds the status of each day, keyed "week-day". Because it is a snapshot state map, each
    // write recomposes the cells that read it. It is remembered, so it survives recomposition, but
    // it starts empty on each new entry into composition.
    val cache = remember { mutableStateMapOf<String, ProgramViewModel.DayStatus>() }

    // Ricarica lo stato di tutti i giorni (5 settimane × 7 giorni) quando cambia il giorno corrente.
    LaunchedEffect(currentWeek, currentDay) {
        // Fills all 35 entries with keys such as "2-3" for week 2, day 3. With weeks 1..5 and days
        // 1..7, no two keys can collide.
        for (w in 1..5) {
            for (d in 1..7) {
                cache["$w-$d"] = viewModel.dayStatus(w, d)
            }
        }
    }

    // skipPartiallyExpanded makes the sheet open fully expanded rather than stopping at a
    // half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A non-null value is what makes the sheet appear at the end of this function. Setting it back
    // to null removes the sheet.
    var selectedTask by remember { mutableStateOf<TaskDay?>(null) }

    // level is read as a plain value here, not collected, so tasks are rebuilt only when this
    // composition sees a different level.
    val level = viewModel.level.value
    // Keyed on level so the task list is reloaded when the level changes and reused on every other
    // recomposition.
    val tasks = remember(level) { viewModel.allTasks() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        for (week in 1..5) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "SETTIMANA $week",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (day in 1..7) {
                        // Before the effect has written a day, that cell shows Future. For
                        // example, every cell is Future on the first frame.
                        val status = cache["$week-$day"] ?: ProgramViewModel.DayStatus.Future
                        DayCell(
                            day = day,
                            status = status,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                selectedTask = tasks.firstOrNull {
                                    // If no task has this week and day, firstOrNull returns null.
                                    // selectedTask then stays null, so the tap opens no sheet.
                                    it.week == week && it.day == day
                                }
                            },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Legend()
    }

    // The sheet is composed only while a task is selected. Dismissing it clears the selection,
    // which takes the sheet out of composition.
    selectedTask?.let { task ->
        ModalBottomSheet(
            onDismissRequest = { selectedTask = null },
            sheetState = sheetState,
        ) {
            TaskDetailContent(task)
        }
    }
}

/**
 * Draws one day as a "D1".."D7" label above a 30dp circle. The circle's fill, border and inner
 * mark all depend on the status.
 */
@Composable
private fun DayCell(
    day: Int,
    status: ProgramViewModel.DayStatus,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // For Today and Future, contentColor is Unspecified. Neither of those branches uses it.
    val (background, contentColor) = colorsFor(status)
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = "D$day",
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The border is 2dp only for Today and 0dp otherwise. Combined with Today's transparent
        // fill, this draws an outlined ring.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(background)
                .border(
                    width = if (status == ProgramViewModel.DayStatus.Today) 2.dp else 0.dp,
                    color = MaterialTheme.colorScheme.onSurface,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            when (status) {
                ProgramViewModel.DayStatus.Done -> Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = contentColor,
                )
                ProgramViewModel.DayStatus.Postponed -> Icon(
                    imageVector = Icons.Filled.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = contentColor,
                )
                // A skipped day shows a centred middle dot as text, tinted with the status content
                // colour.
                ProgramViewModel.DayStatus.Skipped -> Text(
                    text = "·",
                    color = contentColor,
                    fontWeight = FontWeight.Bold,
                )
                // Today shows a small filled dot in the onSurface colour inside the ring.
                ProgramViewModel.DayStatus.Today -> Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.onSurface),
                )
                // A future day leaves the circle empty, so only its light fill is visible.
                ProgramViewModel.DayStatus.Future -> Unit
            }
        }
    }
}

/**
 * Returns the circle fill first and the icon or text tint second. The first three fills are
 * repeated in Legend and must be changed in both places.
 */
private fun colorsFor(status: ProgramViewModel.DayStatus): Pair<Color, Color> = when (status) {
    ProgramViewModel.DayStatus.Done -> Color(0xFF34A853).copy(alpha = 0.85f) to Color.White
    ProgramViewModel.DayStatus.Postponed -> Color.Gray.copy(alpha = 0.5f) to Color.White
    ProgramViewModel.DayStatus.Skipped -> Color(0xFFD93025).copy(alpha = 0.35f) to Color.White
    ProgramViewModel.DayStatus.Today -> Color.Transparent to Color.Unspecified
    ProgramViewModel.DayStatus.Future -> Color.Gray.copy(alpha = 0.15f) to Color.Unspecified
}

/**
 * Explains only the Done, Postponed and Skipped colours. The Today ring and the Future fill have
 * no legend entry.
 */
@Composable
private fun Legend() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "LEGENDA",
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These colours must match colorsFor for Done, Postponed and Skipped, or the legend
            // will not match the cells.
            LegendItem(color = Color(0xFF34A853).copy(alpha = 0.85f), label = "Fatte")
            LegendItem(color = Color.Gray.copy(alpha = 0.5f), label = "Rimandate")
            LegendItem(color = Color(0xFFD93025).copy(alpha = 0.35f), label = "Saltate")
        }
    }
}

@Composable
private fun LegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(text = label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Shows the week and day heading, title, instruction, an optional Pod line, and the "why" text of
 * the selected task.
 */
@Composable
private fun TaskDetailContent(day: TaskDay) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "SETTIMANA ${day.week} · GIORNO ${day.day}",
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = day.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(text = day.instruction, fontSize = 15.sp)

        // The Pod line appears only when the task needs the Pod and gives a positive minute count.
        // A null count is treated as 0 and hides the line. For example, requiresPod with minutes
        // 10 shows "Richiede il Pod · 10 min".
        if (day.pod.requiresPod && (day.pod.minutes ?: 0) > 0) {
            Text(
                text = "Richiede il Pod · ${day.pod.minutes} min",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "PERCHÉ",
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(text = day.why, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
