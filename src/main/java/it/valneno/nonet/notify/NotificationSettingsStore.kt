/*
 * Keeps the set of enabled hours as strings in the preferences DataStore and exposes it as
 * integers. The flow falls back to 9, 15 and 17 while the key is unset. The suspend helpers read
 * the flow's first value, and setHourEnabled rewrites the whole set inside one edit.
 */
package it.valneno.nonet.notify

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class NotificationSettingsStore(context: Context) {

    private val appContext = context.applicationContext

    private object Keys {
        // Usiamo un Set<String> perché è compatibile DataStore/Kotlin; convertiamo a Int.
        val enabledHours = stringSetPreferencesKey("enabledHours")
    }

    // default: 9, 15, 17
    private val defaultHours: Set<String> = setOf("9", "15", "17")

    val enabledHoursFlow: Flow<Set<Int>> =
        appContext.notificationSettingsDataStore.data.map { prefs: Preferences ->
            (prefs[Keys.enabledHours] ?: defaultHours)
                .mapNotNull { it.toIntOrNull() }
                .toSet()
        }

    suspend fun getEnabledHours(): Set<Int> {
        return enabledHoursFlow.first()
    }

    suspend fun isHourEnabled(hour: Int): Boolean {
        return getEnabledHours().contains(hour)
    }

    suspend fun setHourEnabled(hour: Int, enabled: Boolean) {
        appContext.notificationSettingsDataStore.edit { prefs ->
            val current = (prefs[Keys.enabledHours] ?: defaultHours).toMutableSet()
            val h = hour.toString()

            if (enabled) current.add(h) else current.remove(h)

            prefs[Keys.enabledHours] = current
        }
    }
}
