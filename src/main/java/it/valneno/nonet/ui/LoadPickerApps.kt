package it.valneno.nonet.ui

import android.content.Context

/**
 * Apps offered in the preset editor's picker.
 * Delegates to [loadLaunchableApps].
 */
internal fun loadPickerApps(context: Context): List<InstalledApp> {
    return loadLaunchableApps(context)
}
