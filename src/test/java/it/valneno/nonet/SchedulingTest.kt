/*
 * Tests ModeScheduler and the boot receiver against a Monday-only 09:00-13:00 schedule, with a
 * paired Pod set up before each test. reconcileNow takes an explicit time in epoch milliseconds.
 * It starts or stops focus from the schedule and arms alarms, which are read back from the
 * AlarmManager shadow. Without a paired Pod the schedule starts nothing. A boot broadcast during
 * focus must hide the launcher alias and re-arm the reminder alarm.
 */
package it.valneno.nonet

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.boot.BootCompletedReceiver
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionTrigger
import it.valneno.nonet.modes.ModeSchedule
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.modes.ModeStore
import it.valneno.nonet.notify.EngagementNotificationReceiver
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SchedulingTest {
    private val zone = ZoneId.systemDefault()
    /**
     * A fixed Monday, so the Monday-only schedule always applies. Only hours of it and later days
     * are used.
     */
    private val monday = LocalDate.of(2026, 12, 14)
    /**
     * Local wall-clock time in the default zone, turned into epoch milliseconds as reconcileNow
     * takes them.
     */
    private fun at(date: LocalDate, hour: Int, minute: Int = 0) = date.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
    private val manager get() = FocusSessionManager(appContext)
    private val alarms get() = shadowOf(appContext.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        resetStores()
        runBlocking {
            val store = ModeStore(appContext)
            val mode = store.createMode("Studio", setOf("com.instagram.android"))
            store.upsertMode(mode.copy(schedules = listOf(
                ModeSchedule("s1", 9, 0, 13, 0, setOf(DayOfWeek.MONDAY), enabled = true),
            )))
            // The Pod is paired in setUp, and withoutAPairedPod shows the schedule depends on it.
            manager.pairTag("04A1B23C")
        }
    }

    @Test
    fun aScheduleStartsFocusInsideItsWindowAndStopsItAfter() = runBlocking {
        // Monday 10:00 falls inside 09:00-13:00, so focus starts with the SCHEDULE trigger and the
        // mode's blocked set.
        ModeScheduler.reconcileNow(appContext, at(monday, 10))
        val snapshot = manager.snapshot()
        assertTrue(snapshot.focusOn)
        assertEquals(SessionTrigger.SCHEDULE, snapshot.currentSessionTrigger)
        assertEquals(setOf("com.instagram.android"), snapshot.blockedPackages)
        // The next start (next Monday 09:00) and this window's end (13:00) are armed.
        assertEquals(
            setOf(at(monday, 13), at(monday.plusDays(7), 9)),
            alarms.scheduledAlarms.map { it.triggerAtMs }.toSet(),
        )

        // 13:01 is past the window's end, so the same call stops focus.
        ModeScheduler.reconcileNow(appContext, at(monday, 13, 1))
        assertFalse(manager.focusOnFlow().first())
    }

    @Test
    fun withoutAPairedPodAScheduleNeverStartsFocus() = runBlocking {
        // Clears the pairing before reconciling inside the window.
        manager.pairTag("")
        ModeScheduler.reconcileNow(appContext, at(monday, 10))
        assertFalse(manager.focusOnFlow().first())
    }

    @Test
    fun bootRestoresAlarmsRemindersAndHidesTheLauncherIconDuringFocus() {
        // Focus is on before boot, so the receiver is expected to hide the launcher alias.
        runBlocking { manager.startFocus() }
        appContext.sendBroadcast(
            Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(appContext, BootCompletedReceiver::class.java)),
        )
        val alias = ComponentName(appContext, "it.valneno.nonet.LauncherAlias")
        // Polled until the alias is disabled and some alarm's PendingIntent carries the reminder's
        // show action.
        waitFor {
            appContext.packageManager.getComponentEnabledSetting(alias) ==
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                alarms.scheduledAlarms.any { it.operation?.let { op -> shadowOf(op).savedIntent.action } == EngagementNotificationReceiver.ACTION_SHOW }
        }
    }
}
