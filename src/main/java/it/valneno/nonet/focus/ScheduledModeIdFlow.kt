package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Id della modalità pianificata; stringa vuota se assente. */
class ScheduledModeIdFlow(private val flow: Flow<Preferences>) : Flow<String> {
    /**
     * Each collect runs its own upstream collection, and every Preferences emission is passed on,
     * even when the id is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String>) =
        flow.collect(ScheduledModeIdCollector(collector))
}
