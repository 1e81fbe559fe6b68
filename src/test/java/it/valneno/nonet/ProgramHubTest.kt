/*
 * Runs the program hub against BackendStub, a fresh stub per test. Codes are checked on the device
 * and then by the backend. The program then advances through its days by manual Done, Postpone and
 * Pod sessions, and each step is checked both on screen and in the events the stub received. Pod
 * sessions are faked by starting focus and backdating its stored start. The second test requests a
 * magic link by email, reads back the link the stub recorded, and opens it as a VIEW intent to
 * activate the program.
 */
package it.valneno.nonet

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.FocusPrefs
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.program.data.ProgramPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1800dp")
class ProgramHubTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in setUp and closed in tearDown, so each test starts with its own requests, events and
     * tokens.
     */
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        resetStores()
        completeSetupForTest()
        backend = BackendStub()
    }

    @After fun tearDown() = backend.close()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun openHub() {
        compose.awaitText("ALTRO")
        click("ALTRO")
        click("Programma Senza Speranza")
        compose.awaitText("Codice di attivazione")
    }

    private fun enterCode(code: String) {
        // Clearing first makes a second code replace the first instead of appending to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        click("Attiva")
    }

    /**
     * Turns the stub's events JSON array into a list of objects, in stored order.
     */
    private fun events() = backend.state().getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun codeActivationThenDoneAdvancesPostponeKeepsTheDayAndAPodSessionCompletesItsTask() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openHub()
            enterCode("12345")
            compose.awaitText("Inserisci tutte e 6 le cifre.")
            // A five-digit code is rejected before any call, and the stub's request count stays at
            // 0.
            assertEquals(0, backend.state().getInt("requests"))

            enterCode("000000")
            compose.awaitText("Codice non valido. Controlla l'email di acquisto.")

            // A code the stub accepts activates the program and opens it on week 1, day 1.
            enterCode("428613")
            compose.awaitText("Conta gli sblocchi")
            compose.awaitText("Settimana 1 · Giorno 1")
            // The push token is registered once the program is active.
            compose.awaitCondition { backend.state().getJSONObject("pushTokens").length() == 1 }

            // Day 1 is marked done by hand during a 25-minute Pod session: the session must not
            // also complete day 2, which needs 15 minutes.
            val manager = FocusSessionManager(appContext)
            runBlocking {
                manager.startFocus()
                // Backdating the start by 25 minutes gives the session a length of 25 minutes when
                // it stops.
                FocusPrefs(appContext).setFocusStartMillis(System.currentTimeMillis() - 25 * 60_000L)
            }
            click("Fatto")
            compose.awaitText("Prima sessione con il Pod")
            runBlocking { manager.stopFocus() }
            // The session's end screen appears. Back on the hub, day 2 is still current, so the
            // 25-minute session did not complete it.
            compose.awaitText("VAI ALLA HOME")
            click("VAI ALLA HOME")
            compose.awaitText("Prima sessione con il Pod")
            compose.awaitText("Settimana 1 · Giorno 2")
            compose.awaitCondition { events().any { it.getString("taskId") == "L1-W1-D1" } }
            // single() asserts that only day 1's done event exists.
            val done = events().single()
            assertEquals(listOf("done", 101), listOf(done.getString("status"), done.getInt("userId")))

            click("Fatto")
            compose.awaitText("Notifiche al silenzio")
            // Day 3 is postponed: the stub receives a postponed event, but the current day stays
            // 3.
            click("Rimanda")
            compose.awaitCondition { events().any { it.getString("status") == "postponed" } }
            compose.awaitText("Settimana 1 · Giorno 3")
            assertEquals(3, runBlocking { ProgramPrefs(appContext).currentDay.first() })

            click("Fatto")
            compose.awaitText("Colazione senza schermo")
            click("Fatto")
            // Two more Done taps pass days 3 and 4 and reach day 5's task.
            compose.awaitText("Venti minuti veri")
            // Day 5 needs a 20-minute Pod session: a 25-minute one completes it.
            runBlocking {
                manager.startFocus()
                FocusPrefs(appContext).setFocusStartMillis(System.currentTimeMillis() - 25 * 60_000L)
                manager.stopFocus()
            }
            compose.awaitCondition {
                // optInt gives 0 when the field is absent, so only an event carrying the measured
                // 25 minutes matches.
                events().any { it.getString("taskId") == "L1-W1-D5" && it.optInt("podActualMinutes") == 25 }
            }
            // Completing day 5 by session moves the current day to 6.
            assertEquals(6, runBlocking { ProgramPrefs(appContext).currentDay.first() })
        }
    }

    @Test
    fun aMailedMagicLinkOpenedThroughMainActivityActivates() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openHub()
            click("Non hai il codice? Ricevi un link di accesso →")
            compose.awaitText("Recupera il tuo accesso")
            compose.onNode(hasSetTextAction()).performTextInput("giulia.rossi@example.org")
            click("Invia link di accesso")
            // The confirmation shows that the stub accepted the link request.
            compose.awaitText("✓ Email in arrivo")
        }
        // Read after the first scenario closes, from the link the stub recorded as mailed.
        val link = backend.lastMailedLink()
        assertTrue(link.startsWith("nonet://magic-link?token="))
        // setClass sends the VIEW intent straight to MainActivity, so no intent-filter lookup is
        // involved.
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(appContext, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.awaitText("Bentornato")
            // Activation is stored in ProgramPrefs, not only shown.
            assertTrue(runBlocking { ProgramPrefs(appContext).isActivated.first() })
            // Once the link is consumed the user lands on the hub, on today's task.
            compose.awaitText("Conta gli sblocchi")
        }
    }
}
