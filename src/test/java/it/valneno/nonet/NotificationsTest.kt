package it.valneno.nonet

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.service.notification.StatusBarNotification
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.notify.EngagementNotificationReceiver
import it.valneno.nonet.notify.FocusNotificationListenerService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationsTest {
    @Before fun reset() = resetStores()

    @Test
    fun theListenerDropsNotificationsOfBlockedAppsDuringFocusOnly() {
        runBlocking {
            val manager = FocusSessionManager(appContext)
            manager.setBlockedPackages(setOf("com.instagram.android"))
            manager.startFocus()
        }
        val service = Robolectric.setupService(FocusNotificationListenerService::class.java)
        val listener = shadowOf(service)
        fun post(pkg: String, id: Int) {
            val sbn = StatusBarNotification(pkg, pkg, id, null, 0, 0, 0,
                android.app.Notification(), android.os.Process.myUserHandle(), 0L)
            listener.addActiveNotification(sbn)
            service.onNotificationPosted(sbn)
        }
        Thread.sleep(300)
        waitFor { true }
        post("com.instagram.android", 1)
        post("com.whatsapp", 2)
        assertEquals(listOf("com.whatsapp"), service.activeNotifications.map { it.packageName })
    }

    @Test
    fun aReminderIsPostedWhenItsAlarmFires() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        EngagementNotificationReceiver().onReceive(
            appContext,
            Intent(EngagementNotificationReceiver.ACTION_SHOW).putExtra("extra_hour", 9),
        )
        val posted = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
    }
}
