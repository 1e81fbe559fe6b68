/*
 * Immutable bundle of focus-mode state captured at one moment: whether focus is on, which packages
 * are blocked, attempt counters, SOS windows and quotas, and what triggered the session.
 */
package it.valneno.nonet.focus

data class FocusSnapshot(
    val focusOn: Boolean,
    val blockedPackages: Set<String>,
    val pairedTagId: String,
    val scheduledModeId: String,
    val focusStartMillis: Long,
    val totalFocusMillis: Long,
    val blockedOpenAttempts: Int,
    val sabotageAttempts: Int,
    val strictModeEnabled: Boolean,
    val sosUntilMillis: Long,
    val sosCooldownUntilMillis: Long,
    val sosCount: Int,
    val emergencyUnbricksRemaining: Int,
    val sosCountAtSessionStart: Int,
    val currentSessionTrigger: it.valneno.nonet.focus.SessionTrigger,
)
