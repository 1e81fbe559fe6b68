package it.valneno.nonet.modes

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * Persistent storage for all user-defined [FocusMode]s plus the currently
 * active mode.
 *
 * The full mode list is stored as JSON in a single preferences string.
 */
class ModeStore(context: Context) {

    /**
     * The application context is held so the store does not keep an Activity alive.
     */
    private val appContext = context.applicationContext

    // ── Flows ─────────────────────────────────────────────────────────────

    val modesFlow: Flow<List<FocusMode>> = appContext.modesDataStore.data.map { prefs ->
        decodeModes(prefs[Keys.ModesJson] ?: "")
    }

    val activeModeIdFlow: Flow<String> =
        appContext.modesDataStore.data.map { prefs -> prefs[Keys.ActiveModeId] ?: "" }

    // ── Snapshot helpers ──────────────────────────────────────────────────

    suspend fun getModes(): List<FocusMode> = modesFlow.first()

    suspend fun getActiveModeId(): String = activeModeIdFlow.first()

    suspend fun setActiveModeId(modeId: String) {
        appContext.modesDataStore.edit { it[Keys.ActiveModeId] = modeId }
    }

    /**
     * Returns the stored set of scheduled alarm keys, or an empty set if none
     * has been saved.
     */
    suspend fun getScheduledAlarmKeys(): Set<String> =
        appContext.modesDataStore.data.map { prefs ->
            prefs[Keys.ScheduledAlarmKeys] ?: emptySet()
        }.first()

    /**
     * Replaces the whole stored set; nothing is merged.
     */
    suspend fun setScheduledAlarmKeys(keys: Set<String>) {
        appContext.modesDataStore.edit { it[Keys.ScheduledAlarmKeys] = keys }
    }

    // ── CRUD helpers ──────────────────────────────────────────────────────

    /** Insert or replace the mode with the same [FocusMode.id]. */
    suspend fun upsertMode(mode: FocusMode) {
        // The decode, change and encode run inside one edit block, so DataStore applies them as
        // one step and a concurrent upsert or delete cannot be lost between the read and the
        // write.
        appContext.modesDataStore.edit { prefs ->
            val list = decodeModes(prefs[Keys.ModesJson] ?: "").toMutableList()
            val idx = list.indexOfFirst { it.id == mode.id }
            // An existing id is replaced in place, keeping list order; a new id is appended at the
            // end.
            if (idx >= 0) list[idx] = mode else list.add(mode)
            prefs[Keys.ModesJson] = encodeModes(list)
        }
    }

    /** Delete the mode with the given [modeId] and clear it as active if needed. */
    suspend fun deleteMode(modeId: String) {
        appContext.modesDataStore.edit { prefs ->
            val list = decodeModes(prefs[Keys.ModesJson] ?: "").filter { it.id != modeId }
            prefs[Keys.ModesJson] = encodeModes(list)
            // Reset only when the deleted mode was the active one, so the active id never names a
            // mode missing from the list.
            if (prefs[Keys.ActiveModeId] == modeId) prefs[Keys.ActiveModeId] = ""
        }
    }

    /**
     * Create a new mode with a fresh UUID and persist it.  A blank [name]
     * falls back to "Mode"; the mode starts with no schedules.
     */
    suspend fun createMode(name: String, blockedPackages: Set<String>): FocusMode {
        val mode = FocusMode(UUID.randomUUID().toString(), name.trim().ifBlank { "Mode" }, blockedPackages, emptyList<ModeSchedule>())
        upsertMode(mode)
        return mode
    }

    // ── DataStore keys ────────────────────────────────────────────────────

    private object Keys {
        /**
         * These key names are what is stored on disk; renaming one leaves earlier saved data
         * unread.
         */
        val ModesJson            = PreferencesKeys.stringKey("modesJson")
        val ActiveModeId         = PreferencesKeys.stringKey("activeModeId")
        val ScheduledAlarmKeys   = PreferencesKeys.stringSetKey("scheduledAlarmKeys")
    }
}
