package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ScheduledModeIdCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * A missing key emits an empty string, never null.
     */
    override suspend fun emit(value: Preferences) = collector.emit(value[FocusPrefs.Keys.scheduledModeId].orEmpty())
}
