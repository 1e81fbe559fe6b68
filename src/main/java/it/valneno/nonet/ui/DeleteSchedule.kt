/*
 * Removes a schedule from a focus mode by id, saves the mode, reschedules and navigates back.
 */
package it.valneno.nonet.ui

import android.content.Context
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeSchedule
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.modes.ModeStore

internal suspend fun deleteSchedule(
    selectedMode: FocusMode,
    modeStore: ModeStore,
    context: Context,
    onBack: () -> Unit,
    schedule: ModeSchedule,
) {
    // An id missing from the list leaves schedules unchanged, yet the mode is still saved.
    val updated = selectedMode.copy(
        schedules = selectedMode.schedules.filter { it.id != schedule.id }
    )
    modeStore.upsertMode(updated)
    ModeScheduler.rescheduleAll(context)
    onBack()
}
