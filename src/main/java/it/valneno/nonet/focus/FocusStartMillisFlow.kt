package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Inizio della sessione focus in millisecondi; 0 se assente. */
class FocusStartMillisFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    /**
     * Every upstream emission yields one value, so unchanged start times are emitted again.
     */
    override suspend fun collect(collector: FlowCollector<Long>) =
        flow.collect(FocusStartMillisCollector(collector))
}
