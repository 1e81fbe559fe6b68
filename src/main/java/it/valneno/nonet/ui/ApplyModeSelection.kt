package it.valneno.nonet.ui

import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeStore

/**
 * Makes [mode] the active mode. While focus is off, its blocked packages are also
 * handed to the focus session.
 */
internal suspend fun applyModeSelection(
    modeStore: ModeStore,
    mode: FocusMode,
    focusOn: Boolean,
    focusSessionManager: FocusSessionManager,
) {
    modeStore.setActiveModeId(mode.id)
    if (!focusOn) {
        focusSessionManager.setBlockedPackages(mode.blockedPackages)
    }
}
