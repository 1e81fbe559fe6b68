/*
 * Stores the captured sabotage-attempt count verbatim; unlike the emergency-unbricks setter,
 * negatives are not clamped.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSabotageAttemptsLambda(val value: Int) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.sabotageAttempts] = value
  }
}
