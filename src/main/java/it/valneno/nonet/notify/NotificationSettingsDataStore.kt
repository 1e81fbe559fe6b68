/*
 * Declares the preferences DataStore that backs NotificationSettingsStore, through a Context
 * extension.
 */
package it.valneno.nonet.notify

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.notificationSettingsDataStore by preferencesDataStore(
    name = "notification_settings_prefs"
)
