/*
 * Each emitted session record reloads this week's, last week's and the ten most recent sessions
 * into Compose state, ignoring the emitted value; the bar and tile flags are reset first and
 * switched back on afterwards.
 */
package it.valneno.nonet.ui

import androidx.compose.runtime.MutableState
import it.valneno.nonet.focus.SessionRecord
import it.valneno.nonet.focus.SessionStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Ricarica i dati e pilota le entry staggerate di Stats.
 */
internal class StatsRecordCollector(
    private val store: SessionStore,
    private val animateBars: MutableState<Boolean>,
    private val animateTiles: MutableState<Boolean>,
    private val thisWeek: MutableState<List<SessionRecord>>,
    private val lastWeek: MutableState<List<SessionRecord>>,
    private val recent: MutableState<List<SessionRecord>>,
) : FlowCollector<SessionRecord> {
    override suspend fun emit(value: SessionRecord) {
        animateBars.value = false
        animateTiles.value = false
        // The flags stay false for 50 ms before the reload, so their later change to true is a
        // separate state change.
        delay(50)
        thisWeek.value = store.sessionsThisWeek()
        lastWeek.value = store.sessionsLastWeek()
        recent.value = store.recent(10)
        animateBars.value = true
        // Tiles turn on 150 ms after the bars, which gives the staggered entry.
        delay(150)
        animateTiles.value = true
    }
}
