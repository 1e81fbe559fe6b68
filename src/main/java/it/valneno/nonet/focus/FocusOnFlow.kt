/*
 * Turns a flow of preference snapshots into a Boolean flow of the focusOn flag, collecting
 * upstream through FocusOnFlowCollector.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FocusOnFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FocusOnFlowCollector(collector))
    }
}
