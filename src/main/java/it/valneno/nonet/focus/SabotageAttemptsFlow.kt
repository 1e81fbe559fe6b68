/*
 * Presents a Preferences flow as the sabotage-attempt count. Each collect call runs the upstream
 * flow with a fresh SabotageAttemptsCollector and drops no repeated values.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Tentativi di sabotaggio; 0 se assente. */
class SabotageAttemptsFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        flow.collect(SabotageAttemptsCollector(collector))
}
