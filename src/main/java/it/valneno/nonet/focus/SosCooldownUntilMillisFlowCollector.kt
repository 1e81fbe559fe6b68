/*
 * For each snapshot, emits sosCooldownUntilMillis, or 0L when the key is absent, even if the value
 * is unchanged.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SosCooldownUntilMillisFlowCollector(private val collector: FlowCollector<Long>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.sosCooldownUntilMillis] ?: 0L)
    }
}
