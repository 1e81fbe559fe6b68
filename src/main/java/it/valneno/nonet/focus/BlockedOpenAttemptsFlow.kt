/*
 * Presents a Preferences flow as the blocked-open-attempts count. Each collect call runs the
 * upstream flow through a fresh BlockedOpenAttemptsCollector.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlockedOpenAttemptsFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        flow.collect(BlockedOpenAttemptsCollector(collector))
}
