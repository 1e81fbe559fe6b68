/*
 * Persists session history as one JSON array string in private SharedPreferences and answers
 * queries over it. save appends to the stored list, and every query decodes the whole array again
 * through loadAll before filtering or sorting in memory. Week queries use Monday-midnight
 * boundaries from weekMonday.
 */
package it.valneno.nonet.focus

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar

import org.json.JSONArray

class SessionStore(context: Context) {

    private val prefs    = context.getSharedPreferences("nonet_sessions", Context.MODE_PRIVATE)
    private val key      = "sessions_v1"
    /**
     * save keeps the last 199 stored entries plus the new one, dropping the earliest-stored.
     */
    private val maxSessions = 200

    fun save(session: SessionRecord) {
        // Sessions shorter than one whole minute, such as 59 seconds, are not stored.
        if (session.durationMinutes < 1) return
        val updated = loadAll().takeLast(maxSessions - 1) + session
        prefs.edit().putString(key, encodeList(updated)).apply()
    }

    /**
     * Any parse failure yields an empty list, so a following save writes back only the new
     * session.
     */
    fun loadAll(): List<SessionRecord> = try {
        val arr = JSONArray(prefs.getString(key, "[]") ?: "[]")
        (0 until arr.length()).map { SessionRecord.fromJson(arr.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }

    fun sessionsThisWeek(): List<SessionRecord> {
        val start = weekMonday(0)
        val end   = weekMonday(1)
        return loadAll().filter { it.startMs in start until end }
    }

    fun sessionsLastWeek(): List<SessionRecord> {
        val start = weekMonday(-1)
        val end   = weekMonday(0)
        return loadAll().filter { it.startMs in start until end }
    }

    /**
     * Sorts by start time, newest first, independent of stored order.
     */
    fun recent(limit: Int = 10): List<SessionRecord> =
        loadAll().sortedByDescending { it.startMs }.take(limit)

    /**
     * Weeks start on Monday in the default time zone; ranges above are half-open, end excluded.
     */
    private fun weekMonday(offsetWeeks: Int): Long {
        val cal = Calendar.getInstance()
        // Setting firstDayOfWeek before DAY_OF_WEEK keeps the chosen Monday inside the current
        // Monday-based week, so a Sunday resolves six days back.
        cal.firstDayOfWeek = Calendar.MONDAY
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        cal.add(Calendar.WEEK_OF_YEAR, offsetWeeks)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    private fun encodeList(list: List<SessionRecord>): String =
        JSONArray().also { arr -> list.forEach { arr.put(it.toJson()) } }.toString()
}
