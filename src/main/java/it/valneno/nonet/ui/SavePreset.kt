/*
 * Builds a FocusMode from the editor's name and package selections and stores it with upsertMode.
 * The mode is made active when the active id is blank or already equals this mode's id. In that
 * case, while focus is off, its packages also go to the focus session. ModeScheduler.rescheduleAll
 * runs afterwards, and onBack is called last.
 */
package it.valneno.nonet.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.modes.ModeStore
import java.util.UUID

internal suspend fun savePreset(
    editingMode: FocusMode?,
    modeStore: ModeStore,
    activeModeId: String,
    focusOn: Boolean,
    focusSessionManager: FocusSessionManager,
    context: Context,
    onBack: () -> Unit,
    presetName: MutableState<String>,
    selectedPackages: MutableState<Set<String>>,
) {
     val id = if (editingMode != null) editingMode.id else UUID.randomUUID().toString()

    // A blank or whitespace-only name, for example "  ", is saved as "Preset".
    val name = presetName.value.trim().ifBlank { "Preset" }

    val packages = selectedPackages.value

    // Keep the schedules of the preset being edited; a new preset starts with none.
    val preservedSchedules = editingMode?.schedules ?: emptyList()

    val mode =
        FocusMode(
            id = id,
            name = name,
            blockedPackages = packages,
            schedules = preservedSchedules,
        )

    modeStore.upsertMode(mode)

    // With no active id, the saved preset becomes active; saving a preset that isn't the active
    // one leaves the active mode unchanged.
    if (activeModeId.isBlank()) {

        modeStore.setActiveModeId(mode.id)

        if (!focusOn) {
            focusSessionManager.setBlockedPackages(mode.blockedPackages)
        }

    } else if (activeModeId == mode.id) {

        modeStore.setActiveModeId(mode.id)

        if (!focusOn) {
            focusSessionManager.setBlockedPackages(mode.blockedPackages)
        }

    }

    ModeScheduler.rescheduleAll(context)

    onBack()
}
