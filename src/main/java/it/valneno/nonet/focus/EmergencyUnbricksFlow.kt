/*
 * Wraps a Preferences flow so each collection yields Int counts via EmergencyUnbricksCollector,
 * and nothing runs until collect is called.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class EmergencyUnbricksFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        upstream.collect(EmergencyUnbricksCollector(collector))
    }
}
