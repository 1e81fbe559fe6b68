/*
 * Describes one permission step with its grant state, required flag (false by default), action
 * label and the callback bound to it.
 */
package it.valneno.nonet.ui

internal data class PermissionStepUi(
    val id: String,
    val title: String,
    val description: String,
    val isGranted: Boolean,
    val isRequired: Boolean = false,
    val actionLabel: String,
    val action: () -> Unit,
)
