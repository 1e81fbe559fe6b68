/*
 * Cold flow of blocked package sets: collection is delegated upstream, and each snapshot is
 * converted by a new BlockedPackagesCollector.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

class BlockedPackagesFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) {
        upstream.collect(BlockedPackagesCollector(collector))
    }
}
