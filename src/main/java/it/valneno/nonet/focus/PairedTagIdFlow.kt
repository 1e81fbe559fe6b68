/*
 * String flow over preferences: collecting it collects the upstream flow and routes every snapshot
 * through a new PairedTagIdCollector.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class PairedTagIdFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(PairedTagIdCollector(collector))
    }
}
