/*
 * Tests the PROGRAMMA tab against ModeStore. A schedule is created with the form's defaults,
 * disabled with its switch, and deleted from its editor, with each step checked in the store. With
 * twelve schedules on a shorter screen, the list must scroll to the last card, and that card must
 * open. The stored active mode must survive opening the tab. setUp gives each test one active mode
 * with one blocked package.
 */
package it.valneno.nonet

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.modes.ModeSchedule
import it.valneno.nonet.modes.ModeStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1800dp")
class ProgramTabTest {
    @get:Rule val compose = nonetComposeRule()

    @Before
    fun setUp() {
        resetStores()
        completeSetupForTest()
        // Makes the new Studio mode active, so the tab opens on a mode with no schedules.
        runBlocking {
            val store = ModeStore(appContext)
            store.setActiveModeId(store.createMode("Studio", setOf("com.instagram.android")).id)
        }
    }

    @Test
    fun scheduleIsCreatedToggledAndDeleted() {
        val store = ModeStore(appContext)
        // Reads the schedules of the only mode on every call. single() fails if a second mode
        // exists.
        fun schedules() = runBlocking { store.getModes().single().schedules }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("PROGRAMMA")
            compose.onNodeWithText("PROGRAMMA").performClick()
            compose.awaitText("Nessuna programmazione")
            compose.onNodeWithText("Nuova programmazione").performClick()
            compose.awaitText("Salva programmazione")
            compose.onNodeWithText("Salva programmazione").performClick()
            // Saving the form untouched creates the 09:00 - 17:00 schedule.
            compose.awaitText("09:00 - 17:00")
            assertEquals(1, schedules().size)

            // The schedule's switch is the only toggleable node. Turning it off is then polled in
            // the store.
            compose.onNode(isToggleable()).performClick()
            compose.awaitCondition { !schedules().single().enabled }

            // Tapping the card opens its editor, which holds the delete action.
            compose.onNodeWithText("09:00 - 17:00").performClick()
            compose.awaitText("Elimina programmazione")
            compose.onNodeWithText("Elimina programmazione").performClick()
            compose.awaitCondition { schedules().isEmpty() }
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    fun theStoredActiveModeStaysAndEveryScheduleCanBeReached() {
        val store = ModeStore(appContext)
        // Hours 8 to 19 give twelve schedules, s8 to s19. Each one runs from the hour to half
        // past, every day, and is enabled. The new mode becomes active in place of Studio.
        val work = runBlocking {
            val days = java.time.DayOfWeek.entries.toSet()
            store.createMode("Lavoro", emptySet())
                .copy(schedules = (8..19).map { h -> ModeSchedule("s$h", h, 0, h, 30, days, true) })
                .also { store.upsertMode(it); store.setActiveModeId(it.id) }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("PROGRAMMA")
            compose.onNodeWithText("PROGRAMMA").performClick()
            compose.awaitText("08:00 - 08:30")
            // Twelve cards need more than the screen: the list scrolls to the last one.
            compose.awaitCondition {
                // Each poll swipes once more and stops when the last card is displayed.
                compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
                compose.onNodeWithText("19:00 - 19:30").isDisplayed()
            }
            // The fling ends before the tap, which would otherwise only stop it.
            compose.mainClock.advanceTimeBy(3_000)
            compose.onNodeWithText("19:00 - 19:30").performClick()
            compose.awaitText("Elimina programmazione")
            // The active mode is still the second one, so opening the tab did not switch it.
            assertEquals(work.id, runBlocking { store.getActiveModeId() })
        }
    }
}
