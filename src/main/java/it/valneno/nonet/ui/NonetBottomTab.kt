/*
 * Holds one bottom tab's route, shown label and icon as immutable data.
 */
package it.valneno.nonet.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NonetBottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
)
