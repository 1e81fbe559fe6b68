/*
 * Turns each Preferences snapshot into its active mode name, emitting an empty string instead of
 * null when the key is unset.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class ActiveModeNameCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.activeModeName] ?: "")
    }
}
