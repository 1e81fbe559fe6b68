/*
 * Turns the preferences flow into an Int flow of sosCount, collecting upstream through
 * SosCountFlowCollector with one emission per snapshot.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SosCountFlow(private val upstream: Flow<Preferences>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SosCountFlowCollector(collector))
    }
}
