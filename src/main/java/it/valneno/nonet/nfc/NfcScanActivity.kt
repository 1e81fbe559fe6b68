/*
 * Reads NFC tags through reader mode while the activity is resumed, or from the tag extra of the
 * launching intent, and sends both to processTag. processTag rejects tags without an ID and reads
 * their NDEF records. It accepts a tag only when TagAuthenticator validates the NONET- content or
 * the first text record against the tag ID, and it shows a diagnostic dump for rejected tags.
 * Accepted tags go to a coroutine that reads a FocusSessionManager snapshot and then pairs the
 * tag, or starts or stops focus, depending on mode and state. status and subStatus are Compose
 * state, so each assignment redraws NfcScanContent.
 */
package it.valneno.nonet.nfc

import android.content.Intent
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.FocusSnapshot
import it.valneno.nonet.focus.SessionTrigger
import it.valneno.nonet.overlay.OverlayShieldService
import it.valneno.nonet.security.TagAuthenticator
import it.valneno.nonet.ui.theme.NonetTheme
import it.valneno.nonet.util.HapticManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Attivita dedicata alla lettura NFC dei tag Pod.
 *
 * Modalita supportate:
 * - `MODE_PAIR_TAG`: associa un tag al device
 * - `MODE_START_FOCUS`: mostra il prompt di avvio focus
 * - `MODE_DEFAULT`: inferisce start/stop focus in base allo stato corrente
 */
class NfcScanActivity : ComponentActivity(), NfcAdapter.ReaderCallback {

    /**
     * EXTRA_MODE carries one of the MODE_ values, and a missing extra means MODE_DEFAULT.
     * MODE_START_FOCUS only changes the prompt text, because handleScannedTag treats it like
     * MODE_DEFAULT.
     */
    companion object {
        const val EXTRA_MODE = "extra_mode"
        const val MODE_DEFAULT = "mode_default"
        const val MODE_PAIR_TAG = "mode_pair_tag"
        const val MODE_START_FOCUS = "mode_start_focus"

        private const val LOG_TAG = "NfcScanActivity"
    }

    /**
     * Null when the device has no NFC adapter; every use is null-safe, so the screen still shows
     * but reader mode is never enabled.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Assigned in onCreate before handleNfcIntent runs, so tag handling never sees it
     * uninitialised.
     */
    private lateinit var focusSessionManager: FocusSessionManager
    /**
     * With SupervisorJob, a failed handleScannedTag does not cancel later launches, and
     * Main.immediate runs the focus handling on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var mode: String = MODE_DEFAULT

    /**
     * Both are read inside setContent, so writing them from any handler recomposes the screen.
     */
    private var status by mutableStateOf("")
    private var subStatus by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // mode must be set before updatePrompt, which picks the prompt text from it.
        mode = readMode(intent)
        focusSessionManager = FocusSessionManager(this)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        updatePrompt()

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        setContent {
            NonetTheme {
                NfcScanContent(
                    status = status,
                    subStatus = subStatus,
                    onClose = { finish() },
                )
            }
        }

        // Handles a tag only if this launch came from a tag-dispatch intent; otherwise
        // handleNfcIntent finds no extra and returns.
        handleNfcIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-reading the mode and resetting the prompt before processing keeps a previous result
        // from showing under a new request.
        mode = readMode(intent)
        updatePrompt()
        handleNfcIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reader mode runs only between onResume and onPause and covers types A, B, F, V and
        // barcode tags; no extra options bundle is passed.
        nfcAdapter?.enableReaderMode(
            this, this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NFC_BARCODE,
            null
        )
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableReaderMode(this)
    }

    /**
     * Android calls this reader-mode callback off the main thread, which is why the focus handling
     * is launched on the main-dispatcher scope.
     */
    override fun onTagDiscovered(tag: Tag) {
        processTag(tag)
    }

    /** Gestisce NFC lanciato dal sistema quando un tag viene toccato fuori dall'app. */
    private fun handleNfcIntent(intent: Intent?) {
        // API 33+ uses the typed getParcelableExtra; older versions cast the untyped result, and a
        // missing or non-Tag extra ends here.
        val tag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<Parcelable>(NfcAdapter.EXTRA_TAG) as? Tag
        } ?: return
        processTag(tag)
    }

    private fun processTag(tag: Tag?) {
        if (tag == null) return
        val tagIdBytes = tag.id
        // An empty ID cannot be authenticated, since the expected signature is derived from the ID
        // bytes.
        if (tagIdBytes.isEmpty()) {
            status = getString(R.string.nfc_tag_invalid)
            subStatus = getString(R.string.nfc_tag_id_missing)
            return
        }

        val tagId = tagIdBytes.toHex()
        val isDebug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

        if (isDebug) android.util.Log.d(LOG_TAG, "NFC tag letto: $tagId")

        val ndefScan = readNdefScan(tag)

        // Il tag e autentico se il contenuto NONET- o il primo record di testo porta la firma attesa.
        val expectedHmac = TagAuthenticator.generateSignature(tagIdBytes)
        // The NONET- content is checked first and the first text record second; either one passing
        // accepts the tag.
        val isAuthentic =
            (ndefScan.matchedContent?.let { TagAuthenticator.isAuthenticNoNetTag(tagIdBytes, it) } == true) ||
            (ndefScan.firstTextContent?.let { TagAuthenticator.isAuthenticNoNetTag(tagIdBytes, it) } == true)

        if (isDebug) {
            android.util.Log.d(LOG_TAG, "NDEF dump:\n${ndefScan.dump}")
            android.util.Log.d(LOG_TAG, "first text: ${ndefScan.firstTextContent}")
            android.util.Log.d(LOG_TAG, "matched: ${ndefScan.matchedContent}")
            android.util.Log.d(LOG_TAG, "HMAC atteso: $expectedHmac")
            android.util.Log.d(LOG_TAG, "Authentic: $isAuthentic")
        }

        // A rejected tag changes no session state and leaves the activity open so the dump stays
        // readable.
        if (!isAuthentic) {
            // Tag non riconosciuto: mostra il dump diagnostico completo
            val rawDump = readRawNtagDump(tag)
            HapticManager.error(this)
            status = "🔬 DIAG v1.7"
            subStatus = buildString {
                append("UID(${tagIdBytes.size}B): $tagId\n\n")
                append(ndefScan.dump)
                append("\n\n")
                append(rawDump)
                append("\n\nCercato: \"001\" o HMAC\n")
                append("Trovato: ")
                append(ndefScan.firstTextContent ?: "—")
                append("\nMatch: ❌")
            }
            return
        }

        HapticManager.nfcScan(this)
        // Lancia la gestione focus in una coroutine — la lettura tag e terminata qui
        scope.launch { handleScannedTag(tagId) }
    }

    /**
     * Never throws: connection or read failures come back as a text line instead of a dump.
     */
    private fun readRawNtagDump(tag: Tag): String {
        val nfcA = android.nfc.tech.NfcA.get(tag) ?: return "RAW: NfcA non supportato"
        return try {
            nfcA.connect()
            val sb = StringBuilder()
            sb.append("RAW NTAG pages 0-31:\n")
            // Comando READ (0x30): ogni chiamata restituisce 4 pagine.
            var page = 0
            // Reads start at pages 0, 4, …, 28, which is 8 reads of 4 pages each and covers pages
            // 0–31. The first failed read adds an err line and stops, keeping the pages read so
            // far.
            while (page <= 28) {
                try {
                    val resp = nfcA.transceive(byteArrayOf(0x30.toByte(), page.toByte()))
                    sb.append(String.format("p%02d:", page))
                    for (b in resp) sb.append(String.format(" %02X", b.toInt() and 0xFF))
                    sb.append('\n')
                } catch (_: Exception) {
                    sb.append(String.format("p%02d: err\n", page))
                    break
                }
                page += 4
            }
            sb.toString().trimEnd()
        } catch (e: Exception) {
            "RAW err: ${e.message?.take(60) ?: "?"}"
        } finally {
            // Close errors are ignored so they cannot replace the dump already returned.
            runCatching { nfcA.close() }
        }
    }

    /**
     * Returns the first NONET- content, the first text-record string and a readable dump. Every
     * failure path yields nulls plus a reason in the dump, so processTag simply treats the tag as
     * not authentic.
     */
    private fun readNdefScan(tag: Tag): NdefScan {
        val ndef = Ndef.get(tag)
        if (ndef == null) {
            return NdefScan(null, null, "Ndef.get() = null")
        }
        return try {
            ndef.connect()
            val msg = ndef.ndefMessage
                ?: return NdefScan(null, null, "ndefMessage = null")
            val records = msg.records
            if (records.isEmpty()) return NdefScan(null, null, "0 record")

            val sb = StringBuilder()
            sb.append("Records: ").append(records.size).append('\n')
            var matched: String? = null
            var firstText: String? = null
            // For each record, the dump gets TNF, up to 8 type characters, payload length and the
            // first 48 payload bytes in hex, with an ellipsis when longer.
            records.forEachIndexed { idx, r ->
                val tnf = r.tnf
                val type = r.type ?: ByteArray(0)
                val typeStr = String(type, Charsets.UTF_8)
                val payload = r.payload ?: ByteArray(0)
                sb.append('[').append(idx).append("] TNF=").append(tnf)
                  .append(" type=").append(typeStr.take(8))
                  .append(" len=").append(payload.size).append('\n')
                val hex = payload.take(48).joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
                sb.append("hex: ").append(hex)
                if (payload.size > 48) sb.append("…")
                sb.append('\n')
                // The whole payload is decoded as UTF-8 and the prefix may appear anywhere. The
                // match runs from the prefix to the end of the payload, and only the first
                // matching record is kept.
                val text = String(payload, Charsets.UTF_8)
                val nonetIdx = text.indexOf(TagAuthenticator.NONET_PREFIX)
                if (nonetIdx >= 0) {
                    val found = text.substring(nonetIdx)
                    sb.append("→ contiene NONET-\n")
                    if (matched == null) matched = found
                }
                // Only the first well-known "T" record counts. Per the NDEF text record format,
                // bit 7 of the status byte selects UTF-16 and bits 0–5 give the language-code
                // length. For example, status 0x02 gives stLen 2 and start 3, so the text begins
                // after the 2-byte language code.
                if (firstText == null && tnf == NdefRecord.TNF_WELL_KNOWN && typeStr == "T" && payload.isNotEmpty()) {
                    val stLen = payload[0].toInt() and 0x3F
                    val start = 1 + stLen
                    // When the declared language length runs past the payload, the record is
                    // skipped rather than read out of range.
                    if (start <= payload.size) {
                        val enc = if ((payload[0].toInt() and 0x80) != 0) Charsets.UTF_16 else Charsets.UTF_8
                        firstText = String(payload, start, payload.size - start, enc)
                    }
                }
                sb.append('\n')
            }
            NdefScan(matched, firstText, sb.toString().trimEnd())
        } catch (e: Exception) {
            // The failure is only logged in debuggable builds.
            if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                android.util.Log.w(LOG_TAG, "Lettura NDEF fallita: ${e.message}")
            }
            NdefScan(null, null, "Errore: ${e.message ?: "?"}")
        } finally {
            runCatching { ndef.close() }
        }
    }

    private data class NdefScan(
        val matchedContent: String?,
        val firstTextContent: String?,
        val dump: String,
    )

    /**
     * Pair mode wins over session state; otherwise an active session means this scan stops it, and
     * an idle one means it starts.
     */
    private suspend fun handleScannedTag(tagId: String) {
        val state = focusSessionManager.snapshot()
        when {
            mode == MODE_PAIR_TAG -> handlePairTag(state, tagId)
            state.focusOn -> handleStopFocus(state, tagId)
            else -> handleStartFocus(state, tagId)
        }
    }

    /**
     * While focus is on, pairing is refused and the activity stays open. Rescanning the paired tag
     * just closes, and any other tag replaces the stored pairing.
     */
    private suspend fun handlePairTag(state: FocusSnapshot, tagId: String) {
        when {
            state.focusOn -> {
                status = getString(R.string.nfc_deactivate_focus_first)
                subStatus = getString(R.string.nfc_deactivate_focus_hint)
            }

            // Tag IDs are compared ignoring case, so hex strings that differ only in letter case
            // still match.
            state.pairedTagId.equals(tagId, ignoreCase = true) -> {
                status = getString(R.string.nfc_pod_already_paired)
                subStatus = getString(R.string.nfc_pod_already_paired_hint)
                finish()
            }

            else -> {
                focusSessionManager.pairTag(tagId)
                status = getString(R.string.nfc_pod_paired)
                subStatus = getString(R.string.nfc_pod_paired_hint)
                finish()
            }
        }
    }

    private suspend fun handleStartFocus(state: FocusSnapshot, tagId: String) {
        when {
            // isNotBlank excludes the no-pairing case, so the unpaired branch below is the one
            // that adopts a tag.
            state.pairedTagId.isNotBlank() && state.pairedTagId.equals(tagId, ignoreCase = true) -> {
                focusSessionManager.startFocus(SessionTrigger.POD)
                HapticManager.unlock(this)
                status = getString(R.string.nfc_focus_started)
                subStatus = getString(R.string.nfc_pod_valid)
                finish()
            }

            state.pairedTagId.isNotBlank() -> {
                // A different authentic tag cannot start focus when another is paired, and the
                // activity stays open for a retry.
                showUnrecognizedTag()
            }

            else -> {
                // With nothing paired, the first authentic tag scanned is paired and starts the
                // session in the same step.
                focusSessionManager.pairTag(tagId)
                focusSessionManager.startFocus(SessionTrigger.POD)
                HapticManager.unlock(this)
                status = getString(R.string.nfc_pod_paired)
                subStatus = getString(R.string.nfc_pod_paired_new_hint)
                finish()
            }
        }
    }

    private suspend fun handleStopFocus(state: FocusSnapshot, tagId: String) {
        when {
            state.pairedTagId.isNotBlank() && state.pairedTagId.equals(tagId, ignoreCase = true) -> {
                // Unlocking also stops the overlay shield service, not only the session.
                focusSessionManager.stopFocus()
                HapticManager.unlock(this)
                OverlayShieldService.stop(this)
                status = getString(R.string.nfc_unlocked)
                subStatus = getString(R.string.nfc_pod_valid)
                finish()
            }

            state.pairedTagId.isNotBlank() -> {
                showUnrecognizedTag()
            }

            else -> {
                // With no pairing, the scanned tag is paired and then ends the running session.
                focusSessionManager.pairTag(tagId)
                focusSessionManager.stopFocus()
                HapticManager.unlock(this)
                OverlayShieldService.stop(this)
                status = getString(R.string.nfc_pod_paired)
                subStatus = getString(R.string.nfc_focus_stopped_new)
                finish()
            }
        }
    }

    /**
     * Does not finish, so the user can tap again with the correct tag.
     */
    private fun showUnrecognizedTag() {
        HapticManager.error(this)
        status = getString(R.string.nfc_pod_unrecognized)
        subStatus = getString(R.string.nfc_pod_unrecognized_hint)
    }

    /**
     * subStatus is cleared so a hint from an earlier scan does not remain under the new prompt.
     */
    private fun updatePrompt() {
        when (mode) {
            MODE_PAIR_TAG -> {
                status = getString(R.string.nfc_prompt_pair)
                subStatus = ""
            }

            MODE_START_FOCUS -> {
                status = getString(R.string.nfc_prompt_start_focus)
                subStatus = ""
            }

            else -> {
                status = getString(R.string.nfc_prompt_default)
                subStatus = ""
            }
        }
    }

    private fun readMode(intent: Intent?): String {
        return intent?.getStringExtra(EXTRA_MODE) ?: MODE_DEFAULT
    }

}
