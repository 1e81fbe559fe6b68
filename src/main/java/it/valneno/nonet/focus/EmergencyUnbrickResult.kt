/*
 * Defines the two outcomes of an emergency unbrick: Activated, or Disabled carrying used and
 * remaining counts and a next-available time in milliseconds.
 */
package it.valneno.nonet.focus

sealed interface EmergencyUnbrickResult {
    data object Activated : EmergencyUnbrickResult

    data class Disabled(
        val usedCount: Int,
        val remainingCount: Int,
        val nextAvailableAtMillis: Long,
    ) : EmergencyUnbrickResult
}
