/*
 * Records what started a session; fromString matches names case-insensitively and falls back to
 * MANUAL for anything unrecognised.
 */
package it.valneno.nonet.focus

/** What started a session. */
enum class SessionTrigger {
    POD, SCHEDULE, MANUAL;

    companion object {
        fun fromString(value: String): SessionTrigger =
            entries.find { it.name.equals(value, ignoreCase = true) } ?: MANUAL
    }
}
