/*
 * Writes the captured Long to the SOS-cooldown-until-millis preference, passed through without any
 * clamping or validation.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSosCooldownUntilMillisLambda(val value: Long) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.sosCooldownUntilMillis] = value
  }
}
