/*
 * Records the captured Int as the SOS-count-at-session-start preference, replacing whatever that
 * key held.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSosCountAtSessionStartLambda(val value: Int) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.sosCountAtSessionStart] = value
  }
}
