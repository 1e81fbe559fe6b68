/*
 * Writes the captured trigger's enum name, not its ordinal, under the current-session-trigger
 * preference key when invoked.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCurrentSessionTriggerLambda(val value: SessionTrigger) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.currentSessionTrigger] = value.name
  }
}
