/*
 * For each snapshot, emits the stored sosUntilMillis, falling back to 0L when the key is missing.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SosUntilMillisFlowCollector(private val collector: FlowCollector<Long>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.sosUntilMillis] ?: 0L)
    }
}
