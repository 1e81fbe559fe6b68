package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FocusStartMillisCollector<T>(private val collector: FlowCollector<Long>) :
    FlowCollector<T> {
    /**
     * The cast fails unless T is Preferences; a missing key emits 0L.
     */
    override suspend fun emit(value: T) =
        collector.emit((value as Preferences)[FocusPrefs.Keys.focusStartMillis] ?: 0L)
}
