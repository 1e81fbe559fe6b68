package it.valneno.nonet.ui

import it.valneno.nonet.modes.ModeSchedule

/** Una riga del programma della giornata. */
internal data class TodayProgram(
    val modeName: String,
    val schedule: ModeSchedule,
)
