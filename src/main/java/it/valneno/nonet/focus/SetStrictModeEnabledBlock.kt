/*
 * Edit block that stores the given Boolean under strictModeEnabled when invoked on mutable
 * preferences, replacing any earlier value.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetStrictModeEnabledBlock(private val value: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[FocusPrefs.Keys.strictModeEnabled] = value
    }
}
