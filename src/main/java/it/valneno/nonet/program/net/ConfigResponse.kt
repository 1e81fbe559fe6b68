/*
 * Carries minimum and recommended app versions, a maintenance flag and the program content
 * version.
 */
package it.valneno.nonet.program.net

data class ConfigResponse(
    val minAppVersion: String, val recommendedAppVersion: String,
    val maintenance: Boolean, val programContentVersion: String,
)
