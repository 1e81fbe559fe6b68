/*
 * For each snapshot, emits the stored sosCount, falling back to 0 when the key is missing.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SosCountFlowCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.sosCount] ?: 0)
    }
}
