/*
 * Suspend transform over mutable preferences that sets the focus-on flag to the captured Boolean.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetFocusOnLambda(val value: Boolean) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.focusOn] = value
  }
}
