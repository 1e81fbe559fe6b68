package it.valneno.nonet.program.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Top-level delegate keeps one DataStore per process; a second instance on this file name fails.
 */
internal val Context.programDataStore: DataStore<Preferences> by preferencesDataStore(name = "nonet_program_prefs")
