package it.valneno.nonet

import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.EmergencyUnbrickResult
import it.valneno.nonet.focus.FocusPrefs
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionTrigger
import it.valneno.nonet.focus.SosCountCollector
import it.valneno.nonet.focus.SosCountFlow
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FocusRulesTest {
    private val zone = ZoneId.systemDefault()
    private val day = LocalDate.of(2026, 12, 16)
    private fun at(hour: Int, minute: Int = 0) = day.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()

    @Before fun reset() = resetStores()

    @Test
    fun sosIsRefusedAfterThreeUsesWithTheDayCountsAndNextMidnight() = runBlocking {
        val manager = FocusSessionManager(appContext)
        // Fresh install: the full daily allowance.
        assertEquals(3, manager.emergencyUnbricksRemainingFlow().first())
        assertEquals(EmergencyUnbrickResult.Activated, manager.useEmergencyUnbrick(at(8)))
        assertEquals(EmergencyUnbrickResult.Activated, manager.useEmergencyUnbrick(at(9, 1)))
        assertEquals(EmergencyUnbrickResult.Activated, manager.useEmergencyUnbrick(at(10, 2)))
        val refused = manager.useEmergencyUnbrick(at(11, 3))
        assertEquals(
            EmergencyUnbrickResult.Disabled(usedCount = 3, remainingCount = 0,
                nextAvailableAtMillis = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()),
            refused,
        )
        // A new day resets the count.
        assertEquals(EmergencyUnbrickResult.Activated, manager.useEmergencyUnbrick(at(8) + 24 * 3_600_000L))
    }

    @Test
    fun sosDuringTheCooldownReportsTheCooldownEnd() = runBlocking {
        val manager = FocusSessionManager(appContext)
        assertEquals(EmergencyUnbrickResult.Activated, manager.useEmergencyUnbrick(at(8)))
        assertEquals(at(8, 15), manager.sosUntilMillisFlow().first())
        assertEquals(
            EmergencyUnbrickResult.Disabled(usedCount = 1, remainingCount = 2, nextAvailableAtMillis = at(9)),
            manager.useEmergencyUnbrick(at(8, 30)),
        )
    }

    @Test
    fun stoppedSessionIsSavedWithModeNameTimesAndSosCount() = runBlocking {
        val manager = FocusSessionManager(appContext)
        val prefs = FocusPrefs(appContext)
        manager.startFocus(SessionTrigger.POD)
        manager.setActiveModeName("Studio")
        val start = System.currentTimeMillis() - 30 * 60_000L
        prefs.setFocusStartMillis(start)
        manager.useEmergencyUnbrick()
        manager.stopFocus()

        val record = manager.sessionStore.loadAll().single()
        assertEquals("Studio", record.profileName)
        assertEquals(start, record.startMs)
        assertTrue(record.durationMinutes in 30..31)
        assertEquals(1, record.sosCount)
        assertEquals(SessionTrigger.POD, record.trigger)
        assertEquals(false, manager.focusOnFlow().first())
        assertTrue(manager.totalFocusMillisFlow().first() >= 30 * 60_000L)
        // This week's stats include it, on any day of the week.
        assertEquals(listOf(record.id), manager.sessionStore.sessionsThisWeek().map { it.id })
    }

    @Test
    fun sosCountFlowsEmitTheSosCountNotTheSessionBaseline() = runBlocking {
        val snapshot = mutablePreferencesOf(FocusPrefs.Keys.sosCount to 2, FocusPrefs.Keys.sosCountAtSessionStart to 5)
        assertEquals(2, SosCountFlow(flowOf(snapshot)).first())
        val viaCollector = flow { SosCountCollector(this).emit(snapshot) }.first()
        assertEquals(2, viaCollector)
    }
}
