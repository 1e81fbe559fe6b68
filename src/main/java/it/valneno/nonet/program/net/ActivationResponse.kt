/*
 * Bundles account details, a JWT with its expiry, week and day progress, and the content version.
 */
package it.valneno.nonet.program.net

data class ActivationResponse(
    val userId: Long, val email: String, val level: Int, val hasPod: Boolean,
    val jwt: String, val jwtExpiresAt: String,
    val currentWeek: Int, val currentDay: Int, val startedAt: String,
    val contentVersion: String,
)
