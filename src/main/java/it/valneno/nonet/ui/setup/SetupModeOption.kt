/*
 * Each constant bundles a preset's onboarding labels with a suggested schedule. completeSetup
 * copies the constant's displayName into the new FocusMode's name. Only when the user picks
 * ScheduleChoice.Suggested does it copy the default hours, minutes and days into the ModeSchedule.
 * scheduleSummary is plain text for display and is not computed from the numeric fields, so
 * changing the times or days of a preset means updating its summary by hand.
 */
package it.valneno.nonet.ui.setup

import java.time.DayOfWeek

/**
 * Modalità predefinite selezionabili nell'onboarding.
 *
 * Ogni preset porta un nome, emoji, tagline e una pianificazione consigliata,
 * usata quando l'utente sceglie [ScheduleChoice.Suggested].
 */
enum class SetupModeOption(
    val displayName: String,
    val emoji: String,
    val tagline: String,
    val scheduleSummary: String,
    val defaultStartHour: Int,
    val defaultStartMinute: Int,
    val defaultEndHour: Int,
    val defaultEndMinute: Int,
    val defaultDays: Set<DayOfWeek>,
) {
    /**
     * Weekdays only: defaultDays lists MONDAY through FRIDAY, matching the summary "Lun–Ven".
     */
    Studio(
        displayName = "Studio",
        emoji = "📚",
        tagline = "TikTok può aspettare. L'esame no.",
        scheduleSummary = "Lun–Ven, 09:00–13:00",
        defaultStartHour = 9, defaultStartMinute = 0,
        defaultEndHour = 13, defaultEndMinute = 0,
        defaultDays = setOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
        ),
    ),
    Lavoro(
        displayName = "Lavoro",
        emoji = "💻",
        tagline = "LinkedIn resta aperto. Ma non inganna nessuno.",
        scheduleSummary = "Lun–Ven, 09:00–18:00",
        defaultStartHour = 9, defaultStartMinute = 0,
        defaultEndHour = 18, defaultEndMinute = 0,
        defaultDays = setOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
        ),
    ),
    /**
     * Ends at 23:59 rather than 00:00, so the end stays after the start within the same day. The
     * empty defaultDays is the every-day case its summary describes.
     */
    DopoCena(
        displayName = "Dopo cena",
        emoji = "🌙",
        tagline = "Dopo cena il tuo autocontrollo firma le dimissioni.",
        scheduleSummary = "Ogni giorno, 22:00–23:59",
        defaultStartHour = 22, defaultStartMinute = 0,
        defaultEndHour = 23, defaultEndMinute = 59,
        defaultDays = emptySet(),
    ),
    Mattina(
        displayName = "Mattina",
        emoji = "☀️",
        tagline = "Prima il caffè. Poi, forse, il mondo.",
        scheduleSummary = "Ogni giorno, 06:30–09:00",
        defaultStartHour = 6, defaultStartMinute = 30,
        defaultEndHour = 9, defaultEndMinute = 0,
        defaultDays = emptySet(),
    ),
    /**
     * The only preset whose end (7:00) is earlier than its start (23:00), so its window runs past
     * midnight.
     */
    Sonno(
        displayName = "Sonno",
        emoji = "😴",
        tagline = "Il letto non è una sala cinema verticale.",
        scheduleSummary = "Ogni giorno, 23:00–07:00",
        defaultStartHour = 23, defaultStartMinute = 0,
        defaultEndHour = 7, defaultEndMinute = 0,
        defaultDays = emptySet(),
    ),
    Weekend(
        displayName = "Weekend",
        emoji = "🌿",
        tagline = "Il weekend esiste anche senza refreshare le storie.",
        scheduleSummary = "Sab e Dom, 10:00–13:00",
        defaultStartHour = 10, defaultStartMinute = 0,
        defaultEndHour = 13, defaultEndMinute = 0,
        defaultDays = setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY),
    ),
    /**
     * Its 9:00–18:00 defaults equal SetupState's startHour and endHour defaults, though its
     * summary shows no times.
     */
    Custom(
        displayName = "Custom",
        emoji = "⚙️",
        tagline = "Parti da zero. Il blocco è tuo.",
        scheduleSummary = "Da definire",
        defaultStartHour = 9, defaultStartMinute = 0,
        defaultEndHour = 18, defaultEndMinute = 0,
        defaultDays = emptySet(),
    ),
}
