/*
 * Walks the onboarding flow through the UI, then reads AppPrefs and ModeStore for what it stored.
 * Two apps and the Studio mode are picked in every run, and only the schedule choice varies. The
 * suggested schedule must store a weekday 09:00-13:00 schedule and arm alarms. Choosing no
 * schedule must store the mode without any.
 */
package it.valneno.nonet

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.modes.ModeStore
import it.valneno.nonet.prefs.AppPrefs
import java.time.DayOfWeek
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1800dp")
class SetupFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun reset() = resetStores()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The taps follow the order of the steps. Only the schedule step changes, and SALTA skips the
     * step that follows it.
     */
    private fun walkSetup(scheduleChoice: String) {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Benvenuto in NONET")
            click("AVANTI")
            click("📸 Instagram")
            click("🎵 TikTok")
            click("AVANTI")
            click("📚 Studio")
            click("AVANTI")
            click(scheduleChoice)
            click("AVANTI")
            click("SALTA")
            click("INIZIA")
            // The main UI with its bottom bar replaces the flow.
            compose.awaitText("HOME")
        }
    }

    @Test
    fun suggestedScheduleStoresEnemiesAndTheActiveModeWithItsSchedule() {
        walkSetup("Orario suggerito")
        runBlocking {
            val prefs = AppPrefs(appContext)
            // The two chosen app names are stored joined by a comma and a space.
            assertEquals("Instagram, TikTok", prefs.enemyAppName.first())
            assertTrue(prefs.setupCompleted.first())
            val store = ModeStore(appContext)
            val mode = store.getModes().single()
            assertEquals("Studio", mode.name)
            // The created mode is also the stored active mode.
            assertEquals(mode.id, store.getActiveModeId())
            val schedule = mode.schedules.single()
            // The suggested window is 09:00-13:00.
            assertEquals(listOf(9, 0, 13, 0), listOf(schedule.startHour, schedule.startMinute, schedule.endHour, schedule.endMinute))
            // entries.take(5) is Monday to Friday.
            assertEquals(DayOfWeek.entries.take(5).toSet(), schedule.daysOfWeek)
            assertTrue(schedule.enabled)
        }
        // completeSetup arms the schedule's alarms.
        waitFor { org.robolectric.Shadows.shadowOf(appContext.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun noScheduleStoresAModeWithoutSchedule() {
        // Choosing no schedule still creates the mode, only with an empty schedule list.
        walkSetup("Nessun orario")
        runBlocking {
            assertTrue(ModeStore(appContext).getModes().single().schedules.isEmpty())
        }
    }
}
