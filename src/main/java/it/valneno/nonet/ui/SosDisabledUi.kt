/*
 * Pairs a used count with a next-available time in milliseconds.
 */
package it.valneno.nonet.ui

internal data class SosDisabledUi(
    val usedCount: Int,
    val nextAvailableAtMillis: Long,
)
