/*
 * Activates a focus mode by saving its id, then copying its blocked packages and name into the
 * session manager.
 */
package it.valneno.nonet.ui

import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeStore

internal suspend fun applyActiveMode(
    activeMode: FocusMode?,
    manager: FocusSessionManager,
    modeStore: ModeStore,
) {
    // A null mode leaves everything unchanged.
    val mode = activeMode ?: return
    modeStore.setActiveModeId(mode.id)
    manager.setBlockedPackages(mode.blockedPackages)
    manager.setActiveModeName(mode.name)
}
