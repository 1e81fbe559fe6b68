/*
 * One weekly time window of a mode, with start and end times, days and an enabled flag.
 */
package it.valneno.nonet.modes

import java.time.DayOfWeek

data class ModeSchedule(
    val id: String,
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val daysOfWeek: Set<DayOfWeek>,
    val enabled: Boolean
)
