/*
 * Composes the two screens for viewing and editing a mode's time schedules. Both read modes and
 * the focus flag as lifecycle-aware state from flows, and each builds its own ModeStore from the
 * current context. ProgramScreen lists the active mode's schedules and sends taps to the edit and
 * create callbacks. ScheduleEditorScreen keeps start, end and days as local state, parses them
 * when Save is pressed and passes the result to saveSchedule, or calls deleteSchedule, each in a
 * coroutine. While a focus session is on, the list's cards and switches and the editor's delete
 * link are disabled.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.ModeSchedule
import it.valneno.nonet.modes.ModeStore
import java.time.DayOfWeek
import kotlinx.coroutines.launch

/**
 * Shows the active mode with its schedules sorted by time, or, when no mode exists, an empty card
 * and a button that opens the app picker.
 */
@Composable
fun ProgramScreen(
    focusSessionManager: FocusSessionManager,
    onCreateSchedule: (modeId: String) -> Unit,
    onEditSchedule: (modeId: String, scheduleId: String) -> Unit,
    onOpenApps: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one store instead of building a new one each time.
    val store = remember { ModeStore(context) }

    val modes by store.modesFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    // Null until the store's first value, so a blank id only ever means that none is stored.
    val activeModeId by store.activeModeIdFlow.collectAsStateWithLifecycle<String?>(initialValue = null)
    // Falls back to the first mode when the stored id matches none, so the screen still shows a
    // mode before the effect below has written an id.
    val activeMode = modes.firstOrNull { it.id == activeModeId } ?: modes.firstOrNull()
    val focusOn by focusSessionManager.focusOnFlow().collectAsStateWithLifecycle(initialValue = false)

    // Re-runs whenever the mode list or stored id changes. It writes the first mode's id only when
    // the stored id is blank, so a null id (no value read yet) or a valid id is left alone.
    LaunchedEffect(modes, activeModeId) {
        if (modes.isNotEmpty() && activeModeId?.isBlank() == true) {
            store.setActiveModeId(modes.first().id)
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(NonetCanvas), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .widthIn(max = NonetMaxContentWidth)
                .fillMaxWidth()
                .fillMaxHeight()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.program_screen_title),
                color = Color.Black,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Medium),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            // The banner explains why the schedule cards below are disabled while focus is on.
            if (focusOn) {
                Spacer(Modifier.height(12.dp))
                FocusActiveBanner()
            }

            Spacer(Modifier.height(24.dp))

            // Null only when the mode list is empty, because of the fallback to the first mode
            // above.
            if (activeMode == null) {
                NonetShadowCard(modifier = Modifier.fillMaxWidth()) {
                    NonetEmptyPlaceholder()
                }
                Spacer(Modifier.height(18.dp))
                    NonetPrimaryButton(
                        text = stringResource(R.string.program_open_apps_btn),
                        onClick = onOpenApps,
                        modifier = Modifier.fillMaxWidth()
                    )
            } else {
                NonetSectionLabel(stringResource(R.string.program_active_preset_label))
                Spacer(Modifier.height(8.dp))
                NonetShadowCard(modifier = Modifier.fillMaxWidth()) {
                    Text(activeMode.name, color = Color.Black, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    // The count is the number of blocked packages in the mode, passed as the
                    // format argument of the string resource.
                    Text(
                        text = stringResource(R.string.program_apps_linked, activeMode.blockedPackages.size),
                        color = NonetMuted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Takes the height left over after the header, keeping the New schedule button
                // below it at the bottom of the screen, and scrolls when the cards need more.
                Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Orders by start time, then by end time. For example, 08:30–10:00 comes
                    // before 09:00–09:30, and 09:00–09:30 before 09:00–11:00. Because the sort is
                    // stable, ties keep their stored order.
                    val sortedSchedules = activeMode.schedules.sortedWith(
                        compareBy({ it.startHour }, { it.startMinute }, { it.endHour }, { it.endMinute })
                    )

                    // Each toggle starts its own coroutine in the screen's scope, and the card
                    // shows the new state only after the store emits an updated mode list.
                    sortedSchedules.forEach { sch ->
                        ScheduleCard(
                            schedule = sch,
                            enabled = !focusOn,
                            onClick = { onEditSchedule(activeMode.id, sch.id) },
                            onToggle = { enabled ->
                                scope.launch { setScheduleEnabled(activeMode, store, context, sch, enabled) }
                            }
                        )
                    }

                    // Checks the unsorted list, which has the same size as sortedSchedules.
                    if (activeMode.schedules.isEmpty()) {
                        NonetShadowCard(modifier = Modifier.fillMaxWidth()) {
                            NonetNoSchedulesPlaceholder()
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))
                    NonetPrimaryButton(
                        text = stringResource(R.string.program_new_schedule_btn),
                        onClick = { onCreateSchedule(activeMode.id) },
                        modifier = Modifier.fillMaxWidth()
                    )
            }
        }
    }
}

/**
 * Edits the schedule with scheduleId in mode modeId, or creates one when scheduleId is null.
 * Changes stay in local state until Save is pressed.
 */
@Composable
fun ScheduleEditorScreen(
    focusSessionManager: FocusSessionManager,
    modeId: String,
    scheduleId: String?,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { ModeStore(context) }
    val modes by store.modesFlow.collectAsStateWithLifecycle(initialValue = emptyList())

    val focusOn by focusSessionManager.focusOnFlow().collectAsStateWithLifecycle(initialValue = false)

    // Both lookups are null until the store emits a list that contains the ids, and they are
    // recomputed whenever the list changes.
    val mode = remember(modes, modeId) { modes.firstOrNull { it.id == modeId } }
    val schedule = remember(mode, scheduleId) { mode?.schedules?.firstOrNull { it.id == scheduleId } }

    // Keyed on the found schedule's id, so the fields first show the defaults (09:00, 17:00, all
    // days) while modes are empty. They are reset to the stored values once the schedule appears,
    // which also discards any edits typed before then.
    var startText by remember(schedule?.id, modeId) { mutableStateOf(formatHourMinute(schedule?.startHour ?: 9, schedule?.startMinute ?: 0)) }
    var endText by remember(schedule?.id, modeId) { mutableStateOf(formatHourMinute(schedule?.endHour ?: 17, schedule?.endMinute ?: 0)) }
    var selectedDays by remember(schedule?.id, modeId) { mutableStateOf(schedule?.daysOfWeek ?: DayOfWeek.entries.toSet()) }

    Box(modifier = Modifier.fillMaxSize().background(NonetCanvas), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .widthIn(max = NonetMaxContentWidth)
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title follows scheduleId, while the delete link below follows whether that
            // schedule was actually found.
            EditorTopBar(
                title = if (scheduleId == null) stringResource(R.string.schedule_editor_title_create) else stringResource(R.string.schedule_editor_title_edit),
                onBack = onBack
            )

            Spacer(Modifier.height(22.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    NonetSectionLabel(stringResource(R.string.schedule_start_time_label))
                    Spacer(Modifier.height(8.dp))
                    TimeField(value = startText, onValueChange = { startText = it })
                }
                Column(modifier = Modifier.weight(1f)) {
                    NonetSectionLabel(stringResource(R.string.schedule_end_time_label))
                    Spacer(Modifier.height(8.dp))
                    TimeField(value = endText, onValueChange = { endText = it })
                }
            }

            Spacer(Modifier.height(18.dp))

            NonetSectionLabel(stringResource(R.string.schedule_days_label))
            Spacer(Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Chips follow the Monday-first order of dayChipOrder. Tapping removes a selected
                // day or adds an unselected one, so the set can end up empty.
                dayChipOrder.forEach { ui ->
                    val selected = selectedDays.contains(ui.dayOfWeek)
                    DayChip(
                        label = ui.label,
                        selected = selected,
                        onClick = {
                            selectedDays = if (selectedDays.contains(ui.dayOfWeek)) selectedDays - ui.dayOfWeek else selectedDays + ui.dayOfWeek
                        }
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            Text(
                text = stringResource(R.string.schedule_hint),
                color = Color(0xFFA4A4A4),
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.height(220.dp))

            // Saving is skipped silently when either time has no colon or is not numeric (for
            // example "9"), or when the mode has not loaded yet.
            NonetPrimaryButton(
                text = stringResource(R.string.schedule_save_btn),
                onClick = {
                    val start = parseHourMinute(startText)
                    val end = parseHourMinute(endText)
                    if (start == null || end == null || mode == null) return@NonetPrimaryButton

                    scope.launch {
                        // Passes a new mutable state holding the current day set, together with
                        // the parsed pairs. start and end are already limited to 0–23 hours and
                        // 0–59 minutes.
                        saveSchedule(
                            schedule = schedule,
                            start = start,
                            end = end,
                            selectedMode = mode,
                            modeStore = store,
                            context = context,
                            onBack = onBack,
                            selectedDays = mutableStateOf(selectedDays)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )

            // Shown only for an existing schedule. The click is ignored while a focus session is
            // on.
            if (schedule != null) {
                Spacer(Modifier.height(18.dp))
                Text(
                    stringResource(R.string.schedule_delete_btn),
                    color = NonetPink,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !focusOn) {
                        // The mode can still be null here while the store has not emitted a
                        // matching list, and in that case nothing is deleted.
                        mode ?: return@clickable
                        scope.launch { deleteSchedule(mode, store, context, onBack, schedule) }
                    }
                )
            }
        }
    }
}

/**
 * A single schedule row. enabled controls both the card's click and the switch, while
 * schedule.enabled only sets the icon colours and the switch's checked state.
 */
@Composable
private fun ScheduleCard(schedule: ModeSchedule, enabled: Boolean, onClick: () -> Unit, onToggle: (Boolean) -> Unit) {
    NonetShadowCard(modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The green tint and background mark an enabled schedule, and grey marks a disabled
            // one.
            NonetIconFrame(
                icon = Icons.Outlined.AccessTime,
                tint = Color(if (schedule.enabled) 0xFF99B13A else 0xFFC7CDD4),
                background = if (schedule.enabled) NonetSoftGreen else Color(0xFFECEEF1)
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${formatHourMinute(schedule.startHour, schedule.startMinute)} - ${formatHourMinute(schedule.endHour, schedule.endMinute)}",
                    color = Color.Black,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Medium)
                )
                Text(toUiDays(schedule.daysOfWeek), color = NonetMuted, style = MaterialTheme.typography.bodyMedium)
            }
            // The switch does not change anything itself. It reports the new value through
            // onToggle and stays as it is until the caller's stored schedule changes.
            Switch(
                checked = schedule.enabled,
                onCheckedChange = onToggle,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = NonetPink,
                    checkedBorderColor = Color.Black,

                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = Color(0xFFE8EBEF),
                    uncheckedBorderColor = Color.Black
                )
            )
        }
    }
}

/**
 * A single-line time input that reformats every edit into at most "HH:MM" before passing it up.
 */
@Composable
private fun TimeField(value: String, onValueChange: (String) -> Unit) {
    // Every edit is rebuilt from its digits, so a deleted colon is put back. For example, "0930"
    // becomes "09:30", "093" becomes "09:3" and "12345" becomes "12:34". Two or fewer digits stay
    // without a colon.
    BasicTextField(
        value = value,
        onValueChange = {
            // Keep at most four digits and insert a colon after the hour part
            val v = it.filter { c -> c.isDigit() }.take(4)
            onValueChange(if (v.length > 2) v.take(2) + ":" + v.drop(2) else v)
        },
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.Black),
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, Color.Black)
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        singleLine = true,
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Outlined.AccessTime, null, tint = Color.Black, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // The grey "09:00" is only a hint drawn next to the empty field and is never part
                // of the value.
                if (value.isBlank()) {
                    Text("09:00", color = Color(0xFF8C8C8C), style = MaterialTheme.typography.bodyLarge)
                }
                inner()
            }
        }
    )
}

/**
 * A round, clickable toggle for one weekday: a pink fill with white text when selected, and white
 * with a black outline when not.
 */
@Composable
private fun DayChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .background(if (selected) NonetPink else Color.White, CircleShape)
            .border(2.dp, if (selected) NonetPink else Color.Black, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (selected) Color.White else Color.Black, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
    }
}

/**
 * Monday-first order, used both for the chip row and for the summary text. Tuesday and Wednesday
 * share the label "M", so the chips are told apart only by their position.
 */
private val dayChipOrder = listOf(
    DayChipUi("L", DayOfWeek.MONDAY),
    DayChipUi("M", DayOfWeek.TUESDAY),
    DayChipUi("M", DayOfWeek.WEDNESDAY),
    DayChipUi("G", DayOfWeek.THURSDAY),
    DayChipUi("V", DayOfWeek.FRIDAY),
    DayChipUi("S", DayOfWeek.SATURDAY),
    DayChipUi("D", DayOfWeek.SUNDAY)
)

/**
 * Joins the labels of the given days in chip order, separated by spaces. For example, {FRIDAY,
 * MONDAY} gives "L V". An empty set is shown as all seven days.
 */
private fun toUiDays(days: Set<DayOfWeek>): String {
    val sel = days.ifEmpty { DayOfWeek.entries.toSet() }
    return dayChipOrder.filter { sel.contains(it.dayOfWeek) }.joinToString(" ") { it.label }
}

/**
 * Returns null unless the text has exactly one colon with an integer on each side. Out-of-range
 * values are clamped rather than rejected.
 */
private fun parseHourMinute(value: String): Pair<Int, Int>? {
    val parts = value.split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    // For example, "25:75" gives 23 to 59, and "12:3" gives 12 to 3 (three minutes, not thirty).
    return h.coerceIn(0, 23) to m.coerceIn(0, 59)
}
