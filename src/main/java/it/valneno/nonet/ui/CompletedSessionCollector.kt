/*
 * Bridges a flow of completed session records into Compose state, where each emitted record
 * overwrites the one held before.
 */
package it.valneno.nonet.ui

import androidx.compose.runtime.MutableState
import it.valneno.nonet.focus.SessionRecord
import kotlinx.coroutines.flow.FlowCollector

internal class CompletedSessionCollector(
    private val completedSession: MutableState<SessionRecord?>,
) : FlowCollector<SessionRecord> {
    override suspend fun emit(value: SessionRecord) {
        completedSession.value = value
    }
}
