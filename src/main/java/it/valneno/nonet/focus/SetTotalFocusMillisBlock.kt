/*
 * Edit block that stores the given Long under totalFocusMillis when invoked on mutable
 * preferences, replacing any earlier value.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTotalFocusMillisBlock(private val value: Long) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[FocusPrefs.Keys.totalFocusMillis] = value
    }
}
