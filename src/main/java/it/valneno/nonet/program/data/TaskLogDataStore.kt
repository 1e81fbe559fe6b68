/*
 * Declares the shared Preferences DataStore that backs the task log.
 */
package it.valneno.nonet.program.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one store instance per process, as DataStore requires.
 */
internal val Context.taskLogDataStore by preferencesDataStore(name = "nonet_task_log")
