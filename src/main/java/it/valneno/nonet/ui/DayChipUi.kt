/*
 * Pairs a display label with the weekday it stands for.
 */
package it.valneno.nonet.ui

import java.time.DayOfWeek

internal data class DayChipUi(
    val label: String,
    val dayOfWeek: DayOfWeek,
)
