/*
 * Maps each Preferences snapshot to the blocked package set, emitting an empty set when the key
 * has never been written.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class BlockedPackagesCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[FocusPrefs.Keys.blockedPackages] ?: emptySet())
    }
}
