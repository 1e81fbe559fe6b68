/*
 * Sets the SOS-window-start-millis preference to the captured Long, overwriting any previous value
 * for it.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSosWindowStartMillisLambda(val value: Long) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.sosWindowStartMillis] = value
  }
}
