/*
 * Describes one focus session and converts it to and from a JSONObject. Duration values are
 * recomputed on each access from the two timestamps, and fromJson supplies a default for any
 * missing key, so partial entries still load.
 */
package it.valneno.nonet.focus

import java.util.UUID

import org.json.JSONObject

data class SessionRecord(
    val id: String = UUID.randomUUID().toString(),
    val profileName: String,
    val startMs: Long,
    val endMs: Long,
    val sosCount: Int,
    val enemyAppName: String = "",
    val completed: Boolean = true,
    val trigger: SessionTrigger = SessionTrigger.MANUAL,
) {
    /**
     * A session whose end precedes its start counts as zero length rather than negative.
     */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0)
    /**
     * Integer division truncates, so 119,999 ms reports 1 minute.
     */
    val durationMinutes: Int get() = (durationMs / 60_000L).toInt()

    val formattedDuration: String get() {
        val m = durationMinutes
        // Examples: 0 gives "0m", 59 gives "59m", 120 gives "2h", 135 gives "2h 15m".
        return when {
            m <= 0  -> "0m"
            m < 60  -> "${m}m"
            m % 60 == 0 -> "${m / 60}h"
            else    -> "${m / 60}h ${m % 60}m"
        }
    }

    /**
     * Keys must match those read in fromJson; the trigger is stored by its enum name.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("profileName", profileName)
        put("startMs", startMs)
        put("endMs", endMs)
        put("sosCount", sosCount)
        put("enemyAppName", enemyAppName)
        put("completed", completed)
        put("trigger", trigger.name)
    }

    companion object {
        /**
         * An entry without an id gets a new random UUID on every load, so its id is not stable
         * across loads.
         */
        fun fromJson(obj: JSONObject) = SessionRecord(
            id          = obj.optString("id", UUID.randomUUID().toString()),
            profileName = obj.optString("profileName", "Focus"),
            startMs     = obj.optLong("startMs", 0L),
            endMs       = obj.optLong("endMs", 0L),
            sosCount    = obj.optInt("sosCount", 0),
            enemyAppName= obj.optString("enemyAppName", ""),
            completed   = obj.optBoolean("completed", true),
            trigger     = SessionTrigger.fromString(obj.optString("trigger", "")),
        )
    }
}
