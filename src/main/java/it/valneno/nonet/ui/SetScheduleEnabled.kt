/*
 * Sets one schedule's enabled flag inside a mode, keeping list order, then saves the mode and
 * reschedules; unlike save and delete, it does not navigate.
 */
package it.valneno.nonet.ui

import android.content.Context
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeSchedule
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.modes.ModeStore

internal suspend fun setScheduleEnabled(
    activeMode: FocusMode,
    modeStore: ModeStore,
    context: Context,
    schedule: ModeSchedule,
    isEnabled: Boolean,
) {
    val updated = activeMode.copy(
        schedules = activeMode.schedules.map {
            if (it.id == schedule.id) it.copy(enabled = isEnabled) else it
        }
    )
    modeStore.upsertMode(updated)
    ModeScheduler.rescheduleAll(context)
}
