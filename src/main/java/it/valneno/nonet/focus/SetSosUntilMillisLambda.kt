/*
 * Writes the captured Long under the SOS-until-millis key whenever this preferences transform is
 * invoked.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSosUntilMillisLambda(val value: Long) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.sosUntilMillis] = value
  }
}
