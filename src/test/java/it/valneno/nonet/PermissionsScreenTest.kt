/*
 * Tests the prominent disclosure shown before the accessibility settings. Accepting stores the
 * flag, opens ACTION_ACCESSIBILITY_SETTINGS and returns to the permission steps. Declining returns
 * to the steps, stores nothing and starts no activity. Both tests reach the disclosure through the
 * shared openAccessibilityStep navigation.
 */
package it.valneno.nonet

import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.prefs.AppPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1800dp")
class PermissionsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetStores()
        completeSetupForTest()
    }

    /**
     * Goes through ALTRO and Permessi to the steps list, then taps the first Attiva. Awaiting the
     * disclosure title proves the disclosure opened in place of system settings.
     */
    private fun openAccessibilityStep() {
        compose.awaitText("ALTRO")
        compose.onNodeWithText("ALTRO").performClick()
        compose.onNodeWithText("Permessi").performClick()
        compose.awaitText("Accesso alle notifiche")
        // The accessibility step is the first one; it is not granted yet.
        compose.onAllNodesWithText("Attiva").onFirst().performClick()
        compose.awaitText("Permesso di accessibilità")
    }

    @Test
    fun disclosureComesBeforeTheAccessibilitySettingsAndAcceptIsStored() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openAccessibilityStep()
            compose.onNodeWithText("Ho capito, attiva").performClick()
            // The stored acceptance flag is polled until it reads true.
            waitFor { runBlocking { AppPrefs(appContext).disclosureAccepted.first() } }
            scenario.onActivity { activity ->
                assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
            }
            // After the settings intent, the screen is back on the permission steps.
            compose.awaitText("Accesso alle notifiche")
        }
    }

    @Test
    fun declineReturnsToTheStepsWithoutStoringOrOpeningSettings() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openAccessibilityStep()
            compose.onNodeWithText("Non ora").performClick()
            compose.awaitText("Accesso alle notifiche")
            // Declining leaves the stored flag false.
            assertFalse(runBlocking { AppPrefs(appContext).disclosureAccepted.first() })
            // No activity was started, so nextStartedActivity is null.
            scenario.onActivity { activity -> assertEquals(null, shadowOf(activity).nextStartedActivity) }
        }
    }
}
