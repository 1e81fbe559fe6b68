package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StrictModeEnabledCollector<T>(private val collector: FlowCollector<Boolean>) :
    FlowCollector<T> {
    /**
     * The cast fails unless T is Preferences; a missing key emits false.
     */
    override suspend fun emit(value: T) =
        collector.emit((value as Preferences)[FocusPrefs.Keys.strictModeEnabled] ?: false)
}
