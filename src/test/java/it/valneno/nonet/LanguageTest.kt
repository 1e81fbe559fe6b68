/*
 * Checks through Robolectric that tapping the EN chip on the ALTRO tab rebuilds the UI in English,
 * and that a new activity launch still starts in English. setUp resets the stores and completes
 * setup first, so the bottom bar is reachable.
 */
package it.valneno.nonet

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1800dp")
class LanguageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetStores()
        completeSetupForTest()
    }

    @Test
    fun theEnChipSwitchesTheAppToEnglishAfterRecreate() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("ALTRO")
            compose.onNodeWithText("ALTRO").performClick()
            // IMPOSTAZIONI is awaited before the chip is tapped, so the tap lands on the Italian
            // settings screen.
            compose.awaitText("IMPOSTAZIONI")
            compose.onNodeWithText("EN").performClick()
            // Awaiting both SETTINGS and MORE shows that the open screen and the bottom bar were
            // both rebuilt in the new language.
            compose.awaitText("SETTINGS")
            compose.awaitText("MORE")
        }
        // The choice outlives the activity.
        ActivityScenario.launch(MainActivity::class.java).use { compose.awaitText("STATS") }
    }
}
