/*
 * For each snapshot, emits the stored focusOn flag, or false when the key has never been written.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class FocusOnFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.focusOn] ?: false)
    }
}
