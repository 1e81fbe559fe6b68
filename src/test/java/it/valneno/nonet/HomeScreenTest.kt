package it.valneno.nonet

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.FocusPrefs
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.ModeStore
import java.time.LocalDate
import java.time.ZoneId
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
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetStores()
        completeSetupForTest()
        runBlocking {
            FocusPrefs(appContext).setPairedTagId("04A1B2C3")
            val store = ModeStore(appContext)
            store.setActiveModeId(store.createMode("Studio", setOf("com.instagram.android")).id)
        }
    }

    @Test
    fun homeStartsASessionWithTheActiveModeAndSosPausesAndEnds() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Studio")
            compose.onNodeWithText("Inizia il focus").performClick()
            compose.awaitText("CONCENTRATO")
            compose.awaitText("Avvicina il Pod per sbloccare")
            val manager = FocusSessionManager(appContext)
            runBlocking {
                assertTrue(manager.focusOnFlow().first())
                assertEquals(setOf("com.instagram.android"), manager.blockedPackagesFlow().first())
            }

            compose.onNodeWithText("SOS · pausa 15 min").performClick()
            compose.awaitText("Pausa SOS")
            runBlocking { assertTrue(manager.sosUntilMillisFlow().first() > System.currentTimeMillis()) }
            compose.onNodeWithText("Termina SOS").performClick()
            compose.awaitText("SOS · pausa 15 min")
            runBlocking { assertEquals(0L, manager.sosUntilMillisFlow().first()) }
        }
    }

    @Test
    fun sosIsRefusedOnceTheDayIsUsedUpAndShowsTheCount() {
        runBlocking {
            val prefs = FocusPrefs(appContext)
            FocusSessionManager(appContext).startFocus()
            prefs.setSosWindowStartMillis(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
            prefs.setSosCount(3)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("SOS · pausa 15 min")
            compose.onNodeWithText("SOS · pausa 15 min").performClick()
            compose.awaitText("SOS non disponibile ora")
            compose.awaitText("Usi oggi: 3/3")
            compose.awaitText("Prossimo SOS alle 00:00")
        }
    }
}
