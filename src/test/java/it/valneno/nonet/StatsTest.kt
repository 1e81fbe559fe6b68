/*
 * Saves two finished sessions, one in January and one in December. It then opens the statistics
 * tab of the main UI and waits for each session's date label, so a month name is checked at both
 * ends of the year.
 */
package it.valneno.nonet

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.SessionRecord
import it.valneno.nonet.focus.SessionStore
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1800dp")
class StatsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetStores()
        completeSetupForTest()
    }

    @Test
    fun recentSessionsShowTheirMonth() {
        // Gives the 5th of the given 2025 month at 10:00 local time. Going through the system zone
        // keeps the rendered hour at 10:00 whatever zone the machine uses, e.g. millis(12) is 5
        // dic · 10:00.
        fun millis(month: Int) = LocalDateTime.of(2025, month, 5, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val store = SessionStore(appContext)
        store.save(SessionRecord(profileName = "Studio", startMs = millis(1), endMs = millis(1) + 45 * 60_000L, sosCount = 0))
        store.save(SessionRecord(profileName = "Studio", startMs = millis(12), endMs = millis(12) + 30 * 60_000L, sosCount = 1))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("STATISTICHE")
            compose.onNodeWithText("STATISTICHE").performClick()
            // Matches a substring, since the row's text holds more than the date and the time.
            compose.awaitText("5 gen · 10:00", substring = true)
            compose.awaitText("5 dic · 10:00", substring = true)
        }
    }
}
