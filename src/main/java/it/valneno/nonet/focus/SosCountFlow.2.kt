package it.valneno.nonet.focus

import androidx.datastore.preferences.core.Preferences

/**
 * Each upstream snapshot yields exactly one count, even when it is unchanged.
 */
class SosCountFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) :
    kotlinx.coroutines.flow.Flow<Int> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        upstream.collect(SosCountCollector(collector))
    }
}
