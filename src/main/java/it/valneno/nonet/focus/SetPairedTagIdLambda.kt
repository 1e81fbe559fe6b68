/*
 * Overwrites the paired-tag-id preference with the captured string each time the transform is
 * invoked.
 */
package it.valneno.nonet.focus

import androidx.datastore.preferences.core.MutablePreferences

internal class SetPairedTagIdLambda(val value: String) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(preferences: MutablePreferences) {
    preferences[FocusPrefs.Keys.pairedTagId] = value
  }
}
