/*
 * Turns the preferences flow into a Long flow of sosUntilMillis, collecting upstream through
 * SosUntilMillisFlowCollector with one emission per snapshot.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SosUntilMillisFlow(private val upstream: Flow<Preferences>) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(SosUntilMillisFlowCollector(collector))
    }
}
