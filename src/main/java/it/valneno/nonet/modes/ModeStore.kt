package it.valneno.nonet.modes

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.time.DayOfWeek
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal val Context.modesDataStore: DataStore<Preferences> by preferencesDataStore(name = "modes_prefs")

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
            // Days are stored as ISO numbers, Monday 1 through Sunday 7.
            sObj.put("days", JSONArray(schedule.daysOfWeek.map { it.value }))
            schedules.put(sObj)
        }
        obj.put("schedules", schedules)
        arr.put(obj)
    }
    return arr.toString()
}

internal fun decodeModes(json: String): List<FocusMode> {
    if (json.isBlank()) return emptyList()
    // Any parse failure discards the whole list rather than returning partial results.
    return runCatching {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { index ->
            val obj = arr.optJSONObject(index) ?: return@mapNotNull null
            // Entries without an id are dropped. A blank name becomes "Mode".
            val id = obj.optString("id").ifBlank { return@mapNotNull null }
            val name = obj.optString("name").ifBlank { "Mode" }
            val packages = obj.optJSONArray("blockedPackages")?.let { pkgs ->
                (0 until pkgs.length()).mapNotNull { idx -> pkgs.optString(idx).takeIf { it.isNotBlank() } }.toSet()
            } ?: emptySet()
            val schedArr = obj.optJSONArray("schedules")
            val schedules = schedArr?.let { sArr ->
                (0 until sArr.length()).mapNotNull { sIdx ->
                    val sObj = sArr.optJSONObject(sIdx) ?: return@mapNotNull null
                    // A schedule without an id gets a new random id on every decode until it is
                    // re-encoded.
                    val sid = sObj.optString("id").ifBlank { UUID.randomUUID().toString() }
                    // Older records stored only "hour"/"minute". These become the start time when
                    // "startHour"/"startMinute" are absent.
                    val legacyHour = sObj.optInt("hour", -1).takeIf { it >= 0 }
                    val legacyMinute = sObj.optInt("minute", -1).takeIf { it >= 0 }
                    val startHour = sObj.optInt("startHour", legacyHour ?: 8).coerceIn(0, 23)
                    val startMinute = sObj.optInt("startMinute", legacyMinute ?: 0).coerceIn(0, 59)
                    // A missing end defaults to one hour after the start, wrapping past midnight:
                    // 23:30 gives 0:30.
                    val endHour = sObj.optInt("endHour", ((startHour + 1) % 24).coerceIn(0, 23)).coerceIn(0, 23)
                    val endMinute = sObj.optInt("endMinute", startMinute).coerceIn(0, 59)
                    val enabled = sObj.optBoolean("enabled", true)
                    val daysArr = sObj.optJSONArray("days")
                    val days = daysArr?.let { arr2 ->
                        (0 until arr2.length()).mapNotNull { dayIdx ->
                            val v = arr2.optInt(dayIdx, -1)
                            // Values outside ISO 1–7 (Monday–Sunday) are skipped. A schedule may
                            // end up with no days.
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
