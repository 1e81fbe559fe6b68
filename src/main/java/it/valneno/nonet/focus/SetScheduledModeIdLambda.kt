/*
 * Sets the scheduled-mode-id preference to the captured string, replacing any earlier value under
 * that key.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetScheduledModeIdLambda(val value: String) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.scheduledModeId] = value
  }
}
