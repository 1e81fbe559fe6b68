package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ScheduledModeIdCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {
    /**
     * The cast fails at runtime unless T is Preferences; a missing key emits an empty string,
     * never null.
     */
    override suspend fun emit(value: T) = collector.emit((value as Preferences)[FocusPrefs.Keys.scheduledModeId].orEmpty())
}
