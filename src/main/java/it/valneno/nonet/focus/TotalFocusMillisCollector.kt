/*
 * Extracts the accumulated focus milliseconds from each Preferences snapshot and forwards them to
 * the wrapped Long collector, the same way FocusPrefs.totalFocusMillis does.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TotalFocusMillisCollector(private val collector: FlowCollector<Long>) :
    FlowCollector<Preferences> {
    /**
     * A missing key emits 0L.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[FocusPrefs.Keys.totalFocusMillis] ?: 0L)
}
