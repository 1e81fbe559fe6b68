/*
 * Forwards the paired tag id from each Preferences snapshot, emitting an empty string when no id
 * is stored.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class PairedTagIdCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.pairedTagId] ?: "")
    }
}
