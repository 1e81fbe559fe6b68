/*
 * Records one task's logged status for a given week and day, with completion time in milliseconds.
 */
package it.valneno.nonet.program.data

/**
 * Optional fields default to null, and syncedToServer defaults to false, so new entries start
 * unsynced.
 */
data class TaskLogEntry(
    val taskId: String,
    val week: Int,
    val day: Int,
    val status: String,
    val completedAtMillis: Long,
    val userNote: String? = null,
    val linkedPodSessionId: String? = null,
    val podActualMinutes: Int? = null,
    val syncedToServer: Boolean = false,
)
