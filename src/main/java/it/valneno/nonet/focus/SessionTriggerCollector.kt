/*
 * Emits the current session trigger name from each Preferences snapshot, defaulting to "MANUAL"
 * when the key is missing.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class SessionTriggerCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.currentSessionTrigger] ?: "MANUAL")
    }
}
