/*
 * Exposes one shared preferences DataStore, backed by the file app_prefs, as an extension on any
 * Context within this module.
 */
package it.valneno.nonet.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")
