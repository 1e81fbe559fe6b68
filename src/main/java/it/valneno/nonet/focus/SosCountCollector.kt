/*
 * Emits the stored SOS count from each Preferences snapshot, reporting 0 when the key is unset.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class SosCountCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Int>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.sosCount] ?: 0)
    }
}
