/*
 * Turns a bundled JSON asset into ProgramContent by walking it from the top down: load reads the
 * text, and parse builds each level with parseLevel, which builds each week with parseWeek, which
 * builds each day with parseTaskDay. Required keys are read with org.json getters that throw when
 * a key is missing or has the wrong type. load catches that, so one malformed day yields null for
 * the whole program. The cached field is the only shared state, and it is filled only after a full
 * parse succeeds.
 */
package it.valneno.nonet.program.content

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Named loader object. Reads `assets/program-content.v1.it.json`
 * once, caches the parsed object. Returns null on any read or parse error
 * (log only; never throw at readthrough).
 */
object ProgramContentLoader {

    private const val ASSET = "program-content.v1.it.json"

    /**
     * Volatile so that a result written by one thread is seen by others; after a failure it stays
     * null, so a later load retries the read.
     */
    @Volatile
    private var cached: ProgramContent? = null

    fun load(context: Context): ProgramContent? {
        cached?.let { return it }
        return try {
            val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            val parsed = parse(root)
            // The result is cached only after parse returns, so a partial tree is never stored.
            cached = parsed
            parsed
        } catch (t: Throwable) {
            Log.e("nonet-program", "ProgramContentLoader.load failed", t)
            null
        }
    }

    private fun parse(root: JSONObject): ProgramContent {
        val levelsJson = root.getJSONObject("levels")
        // LinkedHashMap keeps the levels in the order keys() yields them, so callers that iterate
        // levels see that order.
        val levels = LinkedHashMap<String, LevelContent>()
        for (key in levelsJson.keys()) {
            levels[key] = parseLevel(levelsJson.getJSONObject(key))
        }
        return ProgramContent(
            programId = root.getString("programId"),
            schemaVersion = root.getString("schemaVersion"),
            contentVersion = root.getString("contentVersion"),
            locale = root.getString("locale"),
            totalTasks = root.getInt("totalTasks"),
            levels = levels
        )
    }

    private fun parseLevel(o: JSONObject): LevelContent {
        val scoreRange = o.getJSONObject("scoreRange")
        val weeksJson: JSONArray = o.getJSONArray("weeks")
        // Weeks keep their array order here, as days do in parseWeek, and an empty array gives an
        // empty list.
        val weeks = (0 until weeksJson.length()).map { parseWeek(weeksJson.getJSONObject(it)) }
        return LevelContent(
            code = o.getString("code"),
            name = o.getString("name"),
            scoreRange = ScoreRange(scoreRange.getInt("min"), scoreRange.getInt("max")),
            color = o.getString("color"),
            streakWeight = o.getDouble("streakWeight"),
            tone = o.getString("tone"),
            samplePush = o.getString("samplePush"),
            weeks = weeks
        )
    }

    private fun parseWeek(o: JSONObject): WeekContent {
        val daysJson = o.getJSONArray("days")
        val days = (0 until daysJson.length()).map { parseTaskDay(daysJson.getJSONObject(it)) }
        return WeekContent(
            number = o.getInt("number"),
            name = o.getString("name"),
            icon = o.getString("icon"),
            emojiFallback = o.getString("emojiFallback"),
            days = days
        )
    }

    private fun parseTaskDay(o: JSONObject): TaskDay {
        val pod = o.getJSONObject("pod")
        // minutes is optional: an absent key and a JSON null both become null, so {"scenario":"x"}
        // gives minutes = null, while scenario is required.
        val podSpec = PodSpec(
            scenario = pod.getString("scenario"),
            minutes = if (pod.has("minutes") && !pod.isNull("minutes")) pod.getInt("minutes") else null,
        )
        val resourcesJson = o.getJSONArray("resources")
        val resources = (0 until resourcesJson.length()).map {
            val r = resourcesJson.getJSONObject(it)
            // title follows the same absent-or-null rule, while type and url are required.
            TaskResource(
                type = r.getString("type"),
                url = r.getString("url"),
                title = if (r.has("title") && !r.isNull("title")) r.getString("title") else null,
            )
        }
        return TaskDay(
            id = o.getString("id"),
            level = o.getString("level"),
            week = o.getInt("week"),
            day = o.getInt("day"),
            slug = o.getString("slug"),
            title = o.getString("title"),
            instruction = o.getString("instruction"),
            why = o.getString("why"),
            category = o.getString("category"),
            pod = podSpec,
            estimatedMinutes = o.getInt("estimatedMinutes"),
            canPostpone = o.getBoolean("canPostpone"),
            resources = resources,
        )
    }
}
