/*
 * Turns the preferences flow into a Long flow of sosWindowStartMillis, collecting upstream through
 * SosWindowStartMillisFlowCollector with one emission per snapshot.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SosWindowStartMillisFlow(private val upstream: Flow<Preferences>) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(SosWindowStartMillisFlowCollector(collector))
    }
}
