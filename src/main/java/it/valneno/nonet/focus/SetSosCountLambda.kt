/*
 * Sets the SOS-count preference to the captured Int verbatim; negative values are written
 * unchanged.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSosCountLambda(val value: Int) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.sosCount] = value
  }
}
