/*
 * Lets other code ask for a widget redraw by sending the internal update action straight to the
 * provider.
 */
package it.valneno.nonet.widget

import android.content.Context
import android.content.Intent

object NonetStatusWidgetUpdater {
    fun requestUpdate(context: Context) {
        val app = context.applicationContext
        app.sendBroadcast(
            Intent(app, NonetStatusWidgetProvider::class.java).apply {
                action = NonetStatusWidgetProvider.ACTION_INTERNAL_UPDATE
            },
        )
    }
}
