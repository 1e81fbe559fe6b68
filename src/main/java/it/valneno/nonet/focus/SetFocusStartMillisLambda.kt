/*
 * Sets the focus-start-millis preference to the captured Long, stored as given with no range
 * check.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetFocusStartMillisLambda(val value: Long) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.focusStartMillis] = value
  }
}
