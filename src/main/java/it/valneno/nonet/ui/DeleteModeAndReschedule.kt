/*
 * Deletes a mode. If it was the active one, the first remaining mode becomes active and, while
 * focus is off, supplies the session's blocked packages. ModeScheduler.rescheduleAll runs on both
 * paths.
 */
package it.valneno.nonet.ui

import android.content.Context
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.modes.ModeStore

internal suspend fun deleteModeAndReschedule(
    modeStore: ModeStore,
    mode: FocusMode,
    activeModeId: String,
    context: Context,
    focusOn: Boolean,
    focusSessionManager: FocusSessionManager,
) {
    modeStore.deleteMode(mode.id)

    // Read after deletion, so the deleted mode can never be picked as the new active one.
    val remainingModes = modeStore.getModes()

    if (activeModeId != mode.id) {
        ModeScheduler.rescheduleAll(context)
        return
    }

    val newActiveId = remainingModes.firstOrNull()?.id.orEmpty()

    modeStore.setActiveModeId(newActiveId)

    val primary = remainingModes.firstOrNull()

    if (primary != null) {
        if (!focusOn) {
            focusSessionManager.setBlockedPackages(primary.blockedPackages)
        }
    }

    ModeScheduler.rescheduleAll(context)
}
