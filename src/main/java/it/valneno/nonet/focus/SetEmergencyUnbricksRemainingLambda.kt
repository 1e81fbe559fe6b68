/*
 * Writes the captured count to the emergency-unbricks-remaining preference when invoked.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetEmergencyUnbricksRemainingLambda(val value: Int) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    // Negatives are clamped, so -3 is stored as 0.
    preferences[FocusPrefs.Keys.emergencyUnbricksRemaining] = value.coerceAtLeast(0)
  }
}
