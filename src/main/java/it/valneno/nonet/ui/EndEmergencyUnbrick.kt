/*
 * Ends the emergency unbrick by delegating straight to the session manager.
 */
package it.valneno.nonet.ui

import it.valneno.nonet.focus.FocusSessionManager

internal suspend fun endEmergencyUnbrickNow(manager: FocusSessionManager) {
    manager.endEmergencyUnbrick()
}
