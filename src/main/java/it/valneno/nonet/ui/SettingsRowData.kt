/*
 * Holds the data for one clickable settings row, with optional trailing badge text.
 */
package it.valneno.nonet.ui

internal data class SettingsRowData(
    val title: String,
    val trailingBadge: String? = null,
    val onClick: () -> Unit,
)
