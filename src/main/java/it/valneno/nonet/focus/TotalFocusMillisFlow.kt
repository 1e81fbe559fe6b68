/*
 * Presents a Preferences flow as the total focus time in milliseconds. The flow stays cold:
 * nothing is read until collect runs.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Millisecondi di focus totali; 0 se assente. */
class TotalFocusMillisFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    /**
     * Each call wraps the caller's collector anew, so concurrent collectors share no state beyond
     * the upstream flow.
     */
    override suspend fun collect(collector: FlowCollector<Long>) =
        flow.collect(TotalFocusMillisCollector(collector))
}
