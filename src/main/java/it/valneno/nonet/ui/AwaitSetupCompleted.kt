package it.valneno.nonet.ui

import it.valneno.nonet.prefs.AppPrefs
import kotlinx.coroutines.flow.first

/** Restituisce il primo valore di `setupCompleted`. */
suspend fun awaitSetupCompleted(appPrefs: AppPrefs): Boolean =
    appPrefs.setupCompleted.first()
