package it.valneno.nonet

import android.view.accessibility.AccessibilityEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.access.FocusAccessibilityService
import it.valneno.nonet.blocking.BlockingScreenActivity
import it.valneno.nonet.focus.FocusPrefs
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.overlay.OverlayShieldService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BlockingTest {
    private val blocked = "com.instagram.android"
    private val manager get() = FocusSessionManager(appContext)

    @After fun drain() = settle()

    @Before
    fun setUp() {
        resetStores()
        runBlocking {
            manager.setBlockedPackages(setOf(blocked))
            manager.startFocus()
        }
    }

    private fun openApp(packageName: String) {
        val service = Robolectric.setupService(FocusAccessibilityService::class.java)
        // The system calls this once the user has enabled the service.
        FocusAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        @Suppress("DEPRECATION")
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
            className = "$packageName.MainActivity"
        }
        service.onAccessibilityEvent(event)
    }

    private fun attempts() = runBlocking { manager.blockedOpenAttemptsFlow().first() }

    @Test
    fun blockedAppDuringFocusOpensTheBlockCardAndCountsOneAttempt() {
        val app = shadowOf(RuntimeEnvironment.application)
        openApp(blocked)
        waitFor { attempts() == 1 }
        val started = app.nextStartedActivity
        assertEquals(BlockingScreenActivity::class.java.name, started.component?.className)
        assertEquals(blocked, started.getStringExtra(BlockingScreenActivity.EXTRA_PACKAGE))
    }

    @Test
    fun duringSosTheBlockedAppStaysOpen() {
        runBlocking { FocusPrefs(appContext).setSosUntilMillis(System.currentTimeMillis() + 60_000) }
        openApp(blocked)
        Thread.sleep(300)
        waitFor { true }
        assertEquals(0, attempts())
        assertNull(shadowOf(RuntimeEnvironment.application).nextStartedActivity)
    }

    @Test
    fun focusStartsTheShieldServiceWithItsNotificationAndStopEndsIt() {
        val app = shadowOf(RuntimeEnvironment.application)
        assertEquals(OverlayShieldService::class.java.name, app.nextStartedService.component?.className)
        val service = Robolectric.buildService(OverlayShieldService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(appContext.getString(R.string.notif_focus_title), notification.extras.getString("android.title"))
        assertEquals(appContext.getString(R.string.notif_scan_nfc), notification.actions.single().title)
        assertTrue(shadowOf(service).isForegroundStopped.not())
        runBlocking { manager.stopFocus() }
        assertEquals(OverlayShieldService::class.java.name, app.nextStoppedService.component?.className)
    }
}
