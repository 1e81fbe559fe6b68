package it.valneno.nonet.ui.setup

/** Stato condiviso dai passi dell'onboarding, salvato alla fine del setup. */
internal data class SetupState(
    val selectedEnemyIds: Set<String> = emptySet(),
    val customEnemy: String = "",
    val selectedMode: SetupModeOption? = null,
    val scheduleChoice: ScheduleChoice = ScheduleChoice.Suggested,
    val startHour: Int = 9,
    val startMinute: Int = 0,
    val endHour: Int = 18,
    val endMinute: Int = 0,
    /** Indica se il Pod è stato accoppiato. */
    val podPaired: Boolean = false,
)
