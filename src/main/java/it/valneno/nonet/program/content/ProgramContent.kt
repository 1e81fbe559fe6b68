/*
 * Holds a program's versioned, localized content, with levels keyed by "L" plus the level number,
 * so every lookup below turns level 3 into "L3" and returns null when no such level exists.
 */
package it.valneno.nonet.program.content

data class ProgramContent(
    val programId: String,
    val schemaVersion: String,
    val contentVersion: String,
    val locale: String,
    val totalTasks: Int,
    val levels: Map<String, LevelContent>,
) {
    fun task(level: Int, week: Int, day: Int): TaskDay? =
        levels["L$level"]
            ?.weeks
            ?.firstOrNull { it.number == week }
            ?.days
            ?.firstOrNull { it.day == day }

    fun levelMeta(level: Int): LevelContent? = levels["L$level"]

    /**
     * Orders weeks by number and days by day within each week; an absent level gives an empty list
     * instead of null.
     */
    fun tasks(level: Int): List<TaskDay> =
        levels["L$level"]
            ?.weeks
            ?.sortedBy { it.number }
            ?.flatMap { w -> w.days.sortedBy { it.day } }
            ?: emptyList()
}
