/*
 * Exposes a Preferences flow as a String flow: each collect subscribes upstream through a fresh
 * ActiveModeNameCollector wrapping the caller.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class ActiveModeNameFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(ActiveModeNameCollector(collector))
    }
}
