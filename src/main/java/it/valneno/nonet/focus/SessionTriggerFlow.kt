/*
 * Each collect subscribes to the upstream Preferences flow and emits trigger strings through a
 * fresh SessionTriggerCollector per subscription.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class SessionTriggerFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(SessionTriggerCollector(collector))
    }
}
