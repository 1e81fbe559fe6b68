/*
 * Reads the strict-mode flag from each Preferences snapshot and forwards it to the wrapped Boolean
 * collector, matching the FocusPrefs.strictModeEnabled default.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StrictModeEnabledCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    /**
     * A missing key emits false.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[FocusPrefs.Keys.strictModeEnabled] ?: false)
}
