/*
 * Central set of navigation route strings used by the UI; segments in braces mark path arguments
 * that callers must fill in.
 */
package it.valneno.nonet.ui

object Routes {
    const val Home = "home"
    const val Apps = "apps"
    const val More = "more"
    const val Program = "program"
    const val Permissions = "permissions"
    const val Notifications = "notifications"
    const val Stats = "stats"
    const val PresetEdit = "preset/edit/{modeId}"
    const val PresetCreate = "preset/create"
    /**
     * Creating a schedule needs only the owning mode id; editing one also needs the schedule id.
     */
    const val ScheduleCreate = "schedule/create/{modeId}"
    const val ScheduleEdit = "schedule/edit/{modeId}/{scheduleId}"
    const val NonetProgram = "nonet_program"
    const val NonetProgramMagicLinkRequest = "nonet_program/magic_link_request"
    const val NonetProgramMagicLinkConsume = "nonet_program/magic_link_consume/{token}"
}
