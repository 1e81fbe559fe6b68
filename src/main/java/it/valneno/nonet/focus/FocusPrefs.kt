package it.valneno.nonet.focus

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore delle preferenze focus ("focus_prefs"). */
private val Context.focusDataStore: DataStore<Preferences> by preferencesDataStore(name = "focus_prefs")
