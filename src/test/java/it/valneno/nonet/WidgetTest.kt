/*
 * Checks that the home-screen widget's tap target follows the focus state. Each test binds the
 * widget, asks for its update and waits until the dial image is drawn. It then probes which
 * PendingIntent the widget registered: MainActivity under request code 0 while focus is off, and
 * NfcScanActivity under request code 1 while focus is on. The probe uses FLAG_NO_CREATE, so it
 * only finds an intent that already exists and never makes one.
 */
package it.valneno.nonet

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.nfc.NfcScanActivity
import it.valneno.nonet.widget.NonetStatusWidgetProvider
import it.valneno.nonet.widget.NonetStatusWidgetUpdater
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    /**
     * Emptied stores leave focus off, which is the state the first test expects.
     */
    @Before fun reset() = resetStores()

    /** Places the widget, asks for its update as the app does, and waits for its dial and tap. */
    private fun placeWidget() {
        val awm = shadowOf(AppWidgetManager.getInstance(appContext))
        val id = 1
        awm.bindAppWidgetId(id, ComponentName(appContext, NonetStatusWidgetProvider::class.java))
        NonetStatusWidgetUpdater.requestUpdate(appContext)
        // The update runs asynchronously, and the dial is a BitmapDrawable only once the widget's
        // views have been applied.
        waitFor { awm.getViewFor(id)?.findViewById<ImageView>(R.id.widget_dial)?.drawable is BitmapDrawable }
        val dial = awm.getViewFor(id)!!.findViewById<ImageView>(R.id.widget_dial)!!.drawable as BitmapDrawable
        assertEquals(256, dial.bitmap.width)
        // A click listener on the root shows that the tap PendingIntent was attached.
        assertTrue(awm.getViewFor(id)!!.findViewById<View>(R.id.widget_root)!!.hasOnClickListeners())
    }

    /** The tap PendingIntent the widget made for [target], if any. */
    private fun tapFor(target: Class<*>, requestCode: Int): PendingIntent? = PendingIntent.getActivity(
        appContext, requestCode, Intent(appContext, target),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )

    @Test
    fun tapOpensTheAppWhileFocusIsOff() {
        placeWidget()
        assertNotNull(tapFor(MainActivity::class.java, 0))
        assertNull(tapFor(NfcScanActivity::class.java, 1))
    }

    @Test
    fun tapOpensThePodScanWhileFocusIsOn() {
        // Focus is started and stored before the widget draws, so its update sees focus on.
        runBlocking { FocusSessionManager(appContext).startFocus() }
        placeWidget()
        assertNotNull(tapFor(NfcScanActivity::class.java, 1))
        assertNull(tapFor(MainActivity::class.java, 0))
    }
}
