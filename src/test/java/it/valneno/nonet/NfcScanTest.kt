/*
 * Drives NfcScanActivity with mock NFC tags to check pairing, focus start and stop by Pod scan,
 * refusal of a different tag, the diagnostic for unmarked tags, and the no-hardware message.
 * Robolectric shadows stand in for the tag connection and answer NDEF reads from the message
 * stored in each mock tag's extras. Each scan launches the activity with the tag under EXTRA_TAG
 * and a mode extra. Results are then read back through a new FocusSessionManager. Session
 * completion is observed on a background coroutine that subscribes before the stopping scan.
 */
package it.valneno.nonet

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.focus.FocusPrefs
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionRecord
import it.valneno.nonet.focus.SessionTrigger
import it.valneno.nonet.nfc.NfcScanActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNfcAdapter

/** A tag's connection needs the NFC service: the test Pod answers from the message it carries. */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
open class ShadowPodConnection {
    /**
     * connect and close do nothing, so code that opens a tag technology goes on without a bound
     * NFC service. The class is open so ShadowPodNdef can inherit both.
     */
    @Implementation protected fun connect() {}
    @Implementation protected fun close() {}
}

@Implements(Ndef::class)
class ShadowPodNdef : ShadowPodConnection() {
    @RealObject private lateinit var real: Ndef
    /**
     * Returns the message that tag() placed under EXTRA_NDEF_MSG, so a read yields exactly the
     * text the test chose.
     */
    @Implementation protected fun getNdefMessage(): NdefMessage? = real.cachedNdefMessage
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPodConnection::class, ShadowPodNdef::class])
class NfcScanTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * UID of the test Pod. A pairing scan stores an id taken from it, and later scans must present
     * the same UID.
     */
    private val pod = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0x3C)
    /**
     * A getter, so every use builds a new FocusSessionManager, just as another screen would.
     */
    private val manager get() = FocusSessionManager(appContext)

    /**
     * settle() runs after every test, before the next test's setUp resets the stores.
     */
    @After fun drain() = settle()

    @Before
    fun setUp() {
        resetStores()
        // The adapter shadow and FEATURE_NFC both report hardware here. aPhoneWithoutNfcSaysSo
        // turns only the adapter flag back off.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        org.robolectric.Shadows.shadowOf(appContext.packageManager)
            .setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
    }

    /** A tag with [uid] whose first NDEF text record is [text]; "001" is an authentic Pod. */
    private fun tag(uid: ByteArray, text: String): Tag {
        val extras = Bundle().apply {
            putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(NdefRecord.createTextRecord("en", text)))
            // Ndef reads max length, card state and type from these extras when it is built from a
            // tag. Here they describe a writable Type 2 tag.
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        }
        // The one NDEF entry in the tech list pairs by index with the one extras bundle. The
        // handle passed last is never used, because the connection shadows do nothing.
        return Tag.createMockTag(uid, intArrayOf(TagTechnology.NDEF), arrayOf(extras), 0L)
    }

    private fun scan(tag: Tag, mode: String = NfcScanActivity.MODE_DEFAULT): ActivityScenario<NfcScanActivity> =
        ActivityScenario.launch(
            Intent(appContext, NfcScanActivity::class.java)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcScanActivity.EXTRA_MODE, mode),
        )

    /**
     * Takes the first value of the focus flow, the current state at the moment of the call.
     */
    private fun focusOn() = runBlocking { manager.focusOnFlow().first() }

    @Test
    fun pairingThenTwoScansStartAndStopFocusAndTheSessionReachesOtherScreens() {
        // A pairing scan only stores the tag, and the assertFalse below checks that focus stays
        // off.
        scan(tag(pod, "001"), NfcScanActivity.MODE_PAIR_TAG).close()
        // Polled, since the paired id need not be written yet when close() returns.
        waitFor { runBlocking { manager.pairedTagIdFlow().first() } == "04A1B23C" }
        assertFalse(focusOn())

        scan(tag(pod, "001")).close()
        waitFor { focusOn() }
        runBlocking {
            assertEquals(SessionTrigger.POD, manager.snapshot().currentSessionTrigger)
            // Backdating the stored start by 20 minutes gives the session a length of 20 minutes
            // when the next scan stops it, which durationMinutes later shows.
            FocusPrefs(appContext).setFocusStartMillis(System.currentTimeMillis() - 20 * 60_000L)
        }

        // Another screen's manager (AppRoot's replay, the program hub) hears the session end.
        val heard = runBlocking { kotlinx.coroutines.GlobalScope.async(Dispatchers.IO) { manager.sessionCompletedFlow.first() } }
        // Gives the IO collector time to subscribe to sessionCompletedFlow before the stopping
        // scan. An emission made before it subscribes might not reach it.
        Thread.sleep(100)
        scan(tag(pod, "001")).close()
        // Both conditions are polled together: focus is off, and the collector has received a
        // record.
        waitFor { !focusOn() && heard.isCompleted }
        val record: SessionRecord = runBlocking { heard.await() }
        assertEquals(20, record.durationMinutes)
        // The store holds exactly one record, the one the flow delivered, so the stop saved a
        // single session.
        assertEquals(listOf(record.id), manager.sessionStore.loadAll().map { it.id })
    }

    @Test
    fun anotherPodIsRefusedAndLeavesFocusAlone() {
        runBlocking { manager.pairTag("04A1B23C") }
        // The text is the same as the Pod's, but the UID differs from the paired one. The mark
        // alone does not start focus.
        scan(tag(byteArrayOf(0x04, 0x11, 0x22, 0x33), "001")).use {
            compose.awaitText(appContext.getString(R.string.nfc_pod_unrecognized))
        }
        assertFalse(focusOn())
    }

    @Test
    fun aTagWithoutTheNonetMarkShowsTheDiagnostic() {
        scan(tag(pod, "hello")).use {
            // Text without the expected mark leads to the diagnostic screen, which prints the UID
            // with its length in bytes.
            compose.awaitText("🔬 DIAG v1.7")
            compose.awaitText("UID(4B): 04A1B23C", substring = true)
        }
        assertEquals("", runBlocking { manager.pairedTagIdFlow().first() })
    }

    @Test
    fun aPhoneWithoutNfcSaysSo() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        // Launched with no tag extra at all. With the adapter reporting no hardware, the hardware
        // title is still expected.
        ActivityScenario.launch(NfcScanActivity::class.java).use {
            compose.awaitText(appContext.getString(R.string.nfc_hw_title))
        }
    }
}
