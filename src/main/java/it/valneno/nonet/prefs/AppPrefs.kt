/*
 * Reads and writes three app settings held in the shared app_prefs DataStore. Each setting is a
 * Flow mapped from the store's data, falling back to a default when its key is absent, and has a
 * suspend setter that writes only that key in one edit. Every Flow re-emits whenever any key in
 * the store changes, even if its own value is unchanged.
 */
package it.valneno.nonet.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppPrefs(private val context: Context) {

    private object Keys {
        val DisclosureAccepted = booleanPreferencesKey("disclosureAccepted")
        val SetupCompleted = booleanPreferencesKey("setupCompleted")
        val EnemyAppName = stringPreferencesKey("enemyAppName")
    }

    val disclosureAccepted: Flow<Boolean> =
        context.appDataStore.data.map { prefs -> prefs[Keys.DisclosureAccepted] ?: false }

    val setupCompleted: Flow<Boolean> =
        context.appDataStore.data.map { prefs -> prefs[Keys.SetupCompleted] ?: false }

    /**
     * Gives an empty string when nothing has been saved, so an unset name and a saved empty name
     * look the same.
     */
    val enemyAppName: Flow<String> =
        context.appDataStore.data.map { prefs -> prefs[Keys.EnemyAppName] ?: "" }

    /**
     * Edit suspends until the new value is persisted, after which the matching Flow emits it.
     */
    suspend fun setDisclosureAccepted(value: Boolean) {
        context.appDataStore.edit { prefs ->
            prefs[Keys.DisclosureAccepted] = value
        }
    }

    suspend fun setSetupCompleted(value: Boolean) {
        context.appDataStore.edit { prefs ->
            prefs[Keys.SetupCompleted] = value
        }
    }

    suspend fun setEnemyAppName(value: String) {
        context.appDataStore.edit { prefs ->
            prefs[Keys.EnemyAppName] = value
        }
    }
}
