/*
 * Presents a Preferences flow as the strict-mode flag. Every upstream snapshot, including one
 * where only another key changed, yields one Boolean downstream.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Strict Mode attivo; false se assente. */
class StrictModeEnabledFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(StrictModeEnabledCollector(collector))
}
