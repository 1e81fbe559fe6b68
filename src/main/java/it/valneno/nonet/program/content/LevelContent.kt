/*
 * Holds one program level's display and scoring metadata together with its weekly content.
 */
package it.valneno.nonet.program.content

data class LevelContent(
    val code: String,
    val name: String,
    val scoreRange: ScoreRange,
    val color: String,
    val streakWeight: Double,
    val tone: String,
    val samplePush: String,
    val weeks: List<WeekContent>,
)
