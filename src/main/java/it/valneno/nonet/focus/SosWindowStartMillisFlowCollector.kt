/*
 * For each snapshot, emits sosWindowStartMillis, or 0L when the key is absent, even if the value
 * is unchanged.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SosWindowStartMillisFlowCollector(private val collector: FlowCollector<Long>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.sosWindowStartMillis] ?: 0L)
    }
}
