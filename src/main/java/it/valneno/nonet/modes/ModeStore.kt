/*
 * Persists focus modes, the active mode id and a set of scheduled alarm keys in one Preferences
 * DataStore. The mode list is kept as a single JSON string: encodeModes builds it and decodeModes
 * rebuilds the list, tolerating missing fields and older schedule keys. ModeStore's flows and
 * readers decode on every read. Its mutators decode, change and re-encode the whole list inside
 * one DataStore edit, and DataStore applies edits one at a time.
 */
package it.valneno.nonet.modes

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.DayOfWeek
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate creates the store once for this name and returns the same instance on later
 * accesses, so every ModeStore shares it.
 */
internal val Context.modesDataStore: DataStore<Preferences> by preferencesDataStore(name = "modes_prefs")

/**
 * Writes every field of each mode; days are stored as DayOfWeek numbers, Monday = 1 through Sunday
 * = 7, and blocked packages become a JSON array in set iteration order.
 */
internal fun encodeModes(modes: List<FocusMode>): String {
    val arr = JSONArray()
    for (mode in modes) {
        val obj = JSONObject()
        obj.put("id", mode.id)
        obj.put("name", mode.name)
        obj.put("blockedPackages", JSONArray(mode.blockedPackages.toList()))
        val schedules = JSONArray()
        for (schedule in mode.schedules) {
            val sObj = JSONObject()
            sObj.put("id", schedule.id)
            sObj.put("startHour", schedule.startHour)
            sObj.put("startMinute", schedule.startMinute)
            sObj.put("endHour", schedule.endHour)
            sObj.put("endMinute", schedule.endMinute)
            sObj.put("enabled", schedule.enabled)
            sObj.put("days", JSONArray(schedule.daysOfWeek.map { it.value }))
            schedules.put(sObj)
        }
        obj.put("schedules", schedules)
        arr.put(obj)
    }
    return arr.toString()
}

internal fun decodeModes(json: String): List<FocusMode> {
    // Blank input, such as a key that was never written, yields an empty list without parsing.
    if (json.isBlank()) return emptyList()
    // Any exception while parsing, such as malformed JSON, makes the whole decode return an empty
    // list rather than a partial one.
    return runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { index ->
            val obj = arr.optJSONObject(index) ?: return@mapNotNull null
            // optString gives an empty string for a missing key, so a mode without an id is
            // skipped entirely, and a blank name falls back to "Mode".
            val id = obj.optString("id").ifBlank { return@mapNotNull null }
            val name = obj.optString("name").ifBlank { "Mode" }
            // Blank package entries are dropped, and duplicates collapse in the set.
            val packages = obj.optJSONArray("blockedPackages")?.let { pkgs ->
                (0 until pkgs.length()).mapNotNull { idx -> pkgs.optString(idx).takeIf { it.isNotBlank() } }.toSet()
            } ?: emptySet()
            val schedArr = obj.optJSONArray("schedules")
            val schedules = schedArr?.let { sArr ->
                (0 until sArr.length()).mapNotNull { sIdx ->
                    val sObj = sArr.optJSONObject(sIdx) ?: return@mapNotNull null
                    // A schedule without an id gets a new random UUID on each decode, so that id
                    // only stays fixed once the list is written back.
                    val sid = sObj.optString("id").ifBlank { UUID.randomUUID().toString() }
                    // Older entries stored a single hour and minute. These serve as start defaults
                    // when startHour or startMinute is absent, and negative values count as
                    // absent.
                    val legacyHour = sObj.optInt("hour", -1).takeIf { it >= 0 }
                    val legacyMinute = sObj.optInt("minute", -1).takeIf { it >= 0 }
                    // A missing start falls back to the legacy value, then to 08:00; out-of-range
                    // values are clamped, so startHour 25 becomes 23.
                    val startHour = sObj.optInt("startHour", legacyHour ?: 8).coerceIn(0, 23)
                    val startMinute = sObj.optInt("startMinute", legacyMinute ?: 0).coerceIn(0, 59)
                    // The default end is one hour after the start, wrapping past midnight: a start
                    // of 23:30 gives an end of 00:30.
                    val endHour = sObj.optInt("endHour", ((startHour + 1) % 24).coerceIn(0, 23)).coerceIn(0, 23)
                    val endMinute = sObj.optInt("endMinute", startMinute).coerceIn(0, 59)
                    // Schedules stored without the flag count as enabled.
                    val enabled = sObj.optBoolean("enabled", true)
                    val daysArr = sObj.optJSONArray("days")
                    val days = daysArr?.let { dayNumbers ->
                        (0 until dayNumbers.length()).mapNotNull { dayIdx ->
                            val v = dayNumbers.optInt(dayIdx, -1)
                            // Numbers outside 1..7, and non-numeric entries read as -1, match no
                            // DayOfWeek and are dropped.
                            DayOfWeek.entries.find { it.value == v }
                        }.toSet()
                    } ?: emptySet()
                    ModeSchedule(
                        id = sid,
                        startHour = startHour,
                        startMinute = startMinute,
                        endHour = endHour,
                        endMinute = endMinute,
                        daysOfWeek = days,
                        enabled = enabled
                    )
                }
            } ?: emptyList()
            FocusMode(id, name, packages, schedules)
        }
    }.getOrDefault(emptyList())
}

/**
 * Persistent storage for all user-defined [FocusMode]s plus the currently
 * active mode.
 *
 * The full mode list is stored as JSON in a single preferences string.
 */
class ModeStore(context: Context) {

    private val appContext = context.applicationContext

    // ── Flows ─────────────────────────────────────────────────────────────

    val modesFlow: Flow<List<FocusMode>> = appContext.modesDataStore.data.map { prefs ->
        decodeModes(prefs[Keys.ModesJson] ?: "")
    }

    /**
     * Emits an empty string while no mode is active, and again after deleteMode clears the active
     * mode.
     */
    val activeModeIdFlow: Flow<String> =
        appContext.modesDataStore.data.map { prefs -> prefs[Keys.ActiveModeId] ?: "" }

    // ── Snapshot helpers ──────────────────────────────────────────────────

    suspend fun getModes(): List<FocusMode> = modesFlow.first()

    /**
     * Snapshot readers take the first emission, which is the currently stored value.
     */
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
     * Replaces the whole stored set; passing an empty set clears it.
     */
    suspend fun setScheduledAlarmKeys(keys: Set<String>) {
        appContext.modesDataStore.edit { it[Keys.ScheduledAlarmKeys] = keys }
    }

    // ── CRUD helpers ──────────────────────────────────────────────────────

    /** Insert or replace the mode with the same [FocusMode.id]. */
    suspend fun upsertMode(mode: FocusMode) {
        // Reading, changing and writing happen inside one edit, so a concurrent upsert or delete
        // cannot be lost between them. If the stored JSON fails to decode, the list starts empty
        // and this write leaves only this mode.
        appContext.modesDataStore.edit { prefs ->
            val list = decodeModes(prefs[Keys.ModesJson] ?: "").toMutableList()
            val idx = list.indexOfFirst { it.id == mode.id }
            // An existing mode keeps its position in the list; a new one is appended at the end.
            if (idx >= 0) list[idx] = mode else list.add(mode)
            prefs[Keys.ModesJson] = encodeModes(list)
        }
    }

    /** Delete the mode with the given [modeId] and clear it as active if needed. */
    suspend fun deleteMode(modeId: String) {
        // Deleting an id that is not stored rewrites the list unchanged.
        appContext.modesDataStore.edit { prefs ->
            val list = decodeModes(prefs[Keys.ModesJson] ?: "").filter { it.id != modeId }
            prefs[Keys.ModesJson] = encodeModes(list)
            // Cleared in the same edit so the active id never refers to a removed mode; the
            // scheduled alarm keys are left as they are.
            if (prefs[Keys.ActiveModeId] == modeId) prefs[Keys.ActiveModeId] = ""
        }
    }

    /**
     * Create a new mode with a fresh UUID and persist it.  A blank [name]
     * falls back to "Mode"; the mode starts with no schedules.
     */
    suspend fun createMode(name: String, blockedPackages: Set<String>): FocusMode {
        // The name is trimmed first, so "   " becomes "Mode"; blockedPackages is stored as given.
        val mode = FocusMode(UUID.randomUUID().toString(), name.trim().ifBlank { "Mode" }, blockedPackages, emptyList<ModeSchedule>())
        upsertMode(mode)
        return mode
    }

    // ── DataStore keys ────────────────────────────────────────────────────

    private object Keys {
        /**
         * These key names are part of the stored data; renaming one would stop existing values
         * from being read.
         */
        val ModesJson            = stringPreferencesKey("modesJson")
        val ActiveModeId         = stringPreferencesKey("activeModeId")
        val ScheduledAlarmKeys   = stringSetPreferencesKey("scheduledAlarmKeys")
    }
}
