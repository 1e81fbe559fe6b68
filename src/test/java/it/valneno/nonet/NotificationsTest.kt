/*
 * Covers the notification side. The listener service drops notifications from blocked packages
 * while focus is on. A reminder broadcast posts one notification. The settings card follows a
 * runtime permission grant and opens the system notification settings. Listener and receiver are
 * driven directly through Robolectric, without the system posting anything. The card test replays
 * the permission dialog's answer by hand, granting the permission on the shadow before delivering
 * onRequestPermissionsResult.
 */
package it.valneno.nonet

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.notify.EngagementNotificationReceiver
import it.valneno.nonet.notify.FocusNotificationListenerService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class NotificationsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = resetStores()

    @Test
    fun theListenerDropsNotificationsOfBlockedAppsDuringFocusOnly() {
        runBlocking {
            // The blocked set is stored before focus starts, so the listener sees a running
            // session that blocks that package.
            val manager = FocusSessionManager(appContext)
            manager.setBlockedPackages(setOf("com.instagram.android"))
            manager.startFocus()
        }
        val service = Robolectric.setupService(FocusNotificationListenerService::class.java)
        val listener = shadowOf(service)
        // Imitates the system: the notification is made active in the shadow first, then
        // onNotificationPosted lets the service act on it.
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
        // Of the two posted notifications, only the blocked package's is gone from the active
        // list.
        assertEquals(listOf("com.whatsapp"), service.activeNotifications.map { it.packageName })
    }

    @Test
    fun aReminderIsPostedWhenItsAlarmFires() {
        // POST_NOTIFICATIONS is granted up front, since posting needs it from API 33 on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        appContext.sendBroadcast(
            Intent(EngagementNotificationReceiver.ACTION_SHOW)
                .setClass(appContext, EngagementNotificationReceiver::class.java)
                .putExtra("extra_hour", 9),
        )
        waitFor { true }
        val posted = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one notification, so one fired alarm yields one reminder.
        assertEquals(1, posted.size)
    }

    @Test
    @Config(qualifiers = "w400dp-h1800dp")
    fun theSettingsCardShowsTheGrantFromTheSystemDialogAndManageOpensTheAppsNotificationSettings() {
        // Only this test opens MainActivity, so only it completes setup.
        completeSetupForTest()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitText("ALTRO")
            compose.onNodeWithText("ALTRO").performClick()
            compose.onNodeWithText("Notifiche").performClick()
            // The card starts in the disabled state because this test has not granted the
            // permission yet.
            compose.awaitText("Le notifiche sono disattivate: non riceverai i promemoria.")
            compose.onNodeWithText("Attiva").performClick()
            // The user allows notifications in the system dialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                // The request code and permissions come from the shadow's last recorded request,
                // so the result answers the request the Attiva tap made.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            compose.awaitText("Le notifiche sono attive.")
            compose.onNodeWithText("Gestisci").performClick()
            scenario.onActivity { activity ->
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
            }
        }
    }
}
