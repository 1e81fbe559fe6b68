/*
 * Draws a home-screen widget that shows whether a focus session is on, as a filled circle with an
 * icon in its center, and sets where a tap leads. System widget updates and a custom internal
 * action both reach `updateIds`. That work runs on a shared coroutine scope, and `goAsync` keeps
 * the broadcast alive until it finishes. When focus is on, the circle takes the active color and a
 * tap opens the NFC scan screen; otherwise it takes the inactive color and a tap opens the main
 * activity.
 */
package it.valneno.nonet.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.RemoteViews

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import it.valneno.nonet.MainActivity
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.nfc.NfcScanActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NonetStatusWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // `finish` sits in a `finally` block, so the pending broadcast is released even if
        // rendering throws.
        val pendingResult = goAsync()
        widgetScope.launch {
            try { updateIds(context, appWidgetManager, appWidgetIds) } finally { pendingResult.finish() }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // `super` passes the standard widget actions on to `onUpdate`; only the internal action is
        // handled here.
        super.onReceive(context, intent)
        if (intent.action == ACTION_INTERNAL_UPDATE) {
            val pendingResult = goAsync()
            widgetScope.launch {
                try { updateAll(context) } finally { pendingResult.finish() }
            }
        }
    }

    private suspend fun updateIds(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Focus state is read once, so the drawn color and the tap target always match.
        val focusOn = FocusSessionManager(context).snapshot().focusOn
        val bitmap = buildDialBitmap(context, focusOn)
        val views = RemoteViews(context.packageName, R.layout.widget_nonet_status).apply {
            setImageViewBitmap(R.id.widget_dial, bitmap)
        }
        val targetIntent = if (focusOn) {
            Intent(context, NfcScanActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val tapPending = PendingIntent.getActivity(
            context,
            if (focusOn) 1 else 0,
            targetIntent,
            flags,
        )
        views.setOnClickPendingIntent(R.id.widget_root, tapPending)
        // The same views are applied to every id in the array.
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

    private fun buildDialBitmap(context: Context, isActive: Boolean): Bitmap {
        // The radius is half the size, so the circle fills the 256 px square edge to edge.
        val size = 256
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val activeRing = 0xFFE53935.toInt()
        val inactiveRing = 0xFF4CD964.toInt()
        val color = if (isActive) activeRing else inactiveRing
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // Prefer an optional "nonet_center" drawable, falling back to the bundled dragon icon.
        val resId =
            context.resources.getIdentifier("nonet_center", "drawable", context.packageName)
                .takeIf { it != 0 } ?: R.drawable.nonet_dragon
        val icon = ContextCompat.getDrawable(context, resId)
        // If no drawable resolves, only the plain circle is drawn.
        if (icon != null) {
            // For example, 256 × 0.72 = 184.32, which truncates to 184, leaving a (256 − 184) / 2
            // = 36 px margin on each side.
            val iconSize = (size * 0.72f).toInt()
            val iconBmp = icon.toBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
            val left = (size - iconBmp.width) / 2f
            val top = (size - iconBmp.height) / 2f
            canvas.drawBitmap(iconBmp, left, top, null)
        }
        return out
    }

    private suspend fun updateAll(context: Context) {
        val mgr = AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(ComponentName(context, NonetStatusWidgetProvider::class.java))
        // With no placed widgets there is nothing to render.
        if (ids.isEmpty()) return
        updateIds(context, mgr, ids)
    }

    companion object {
        /**
         * `onReceive` matches this action, and `NonetStatusWidgetUpdater` sends it.
         */
        const val ACTION_INTERNAL_UPDATE =
            "it.valneno.nonet.widget.ACTION_INTERNAL_UPDATE"

        /**
         * `SupervisorJob` keeps one failed update from cancelling the scope for later updates.
         */
        private val widgetScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
