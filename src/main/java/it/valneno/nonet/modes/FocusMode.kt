/*
 * Holds one focus mode: its blocked package names and its time schedules.
 */
package it.valneno.nonet.modes

data class FocusMode(
    val id: String,
    val name: String,
    val blockedPackages: Set<String>,
    val schedules: List<ModeSchedule>
)
