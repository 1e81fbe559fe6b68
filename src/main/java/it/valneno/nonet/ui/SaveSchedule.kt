/*
 * Builds a schedule from the picked times and days, swaps it into the mode's list, saves the mode,
 * reschedules and navigates back.
 */
package it.valneno.nonet.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeSchedule
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.modes.ModeStore
import java.time.DayOfWeek
import java.util.UUID

internal suspend fun saveSchedule(
    schedule: ModeSchedule?,
    start: Pair<Int, Int>,
    end: Pair<Int, Int>,
    selectedMode: FocusMode,
    modeStore: ModeStore,
    context: Context,
    onBack: () -> Unit,
    selectedDays: MutableState<Set<DayOfWeek>>,
) {
    val newSchedule = ModeSchedule(
        id = schedule?.id ?: UUID.randomUUID().toString(),
        startHour = start.first,
        startMinute = start.second,
        endHour = end.first,
        endMinute = end.second,
        daysOfWeek = selectedDays.value,
        enabled = schedule?.enabled ?: true,
    )
    val updated = selectedMode.copy(
        schedules = selectedMode.schedules
            .filter { it.id != newSchedule.id } + newSchedule
    )
    modeStore.upsertMode(updated)
    ModeScheduler.rescheduleAll(context)
    onBack()
}
