package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SabotageAttemptsCollector<T>(private val collector: FlowCollector<Int>) :
    FlowCollector<T> {
    /**
     * The cast fails unless T is Preferences; a missing key emits 0.
     */
    override suspend fun emit(value: T) =
        collector.emit((value as Preferences)[FocusPrefs.Keys.sabotageAttempts] ?: 0)
}
