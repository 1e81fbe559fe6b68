/*
 * Lists the onboarding steps, from Intro through Confirm.
 */
package it.valneno.nonet.ui.setup

internal enum class SetupStep {
    Intro,
    Enemy,
    Mode,
    Schedule,
    Pod,
    Confirm,
}
