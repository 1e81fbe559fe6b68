/*
 * Turns each Preferences snapshot into the sabotage-attempt count and passes it to the wrapped Int
 * collector, with the same default as FocusPrefs.sabotageAttempts.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SabotageAttemptsCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    /**
     * A missing key emits 0.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[FocusPrefs.Keys.sabotageAttempts] ?: 0)
}
