/*
 * Emits the remaining emergency unbrick count from each Preferences snapshot, treating a missing
 * key as 3 remaining rather than 0.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class EmergencyUnbricksCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Int>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.emergencyUnbricksRemaining] ?: 3)
    }
}
