/*
 * Requests an emergency unbrick at the current tick time and turns the result into the
 * SOS-disabled UI state.
 */
package it.valneno.nonet.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import it.valneno.nonet.focus.EmergencyUnbrickResult
import it.valneno.nonet.focus.FocusSessionManager

internal suspend fun runEmergencyUnbrick(
    manager: FocusSessionManager,
    tickMillis: State<Long>,
    sosDisabledState: MutableState<SosDisabledUi?>,
) {
    // The tick value is read once, so the manager judges availability against that single
    // timestamp.
    val result = manager.useEmergencyUnbrick(tickMillis.value)
    // A successful unbrick clears the disabled notice; otherwise show why it is unavailable.
    when (result) {
        EmergencyUnbrickResult.Activated -> sosDisabledState.value = null
        is EmergencyUnbrickResult.Disabled -> sosDisabledState.value =
            SosDisabledUi(
                usedCount = result.usedCount,
                nextAvailableAtMillis = result.nextAvailableAtMillis,
            )
    }
}
