package it.valneno.nonet.ui.setup

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeSchedule
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.modes.ModeStore
import it.valneno.nonet.prefs.AppPrefs
import java.util.UUID

/**
 * Persiste le scelte dell'utente: il nemico (`enemyAppName`), la Modalità selezionata con la sua
 * pianificazione (scegliendo l'orario dalla [ScheduleChoice]) come modalità attiva, quindi
 * segna il setup come completato e notifica il chiamante.
 */
internal suspend fun completeSetup(
    context: Context,
    onComplete: () -> Unit,
    stateDelegate: MutableState<SetupState>,
) {
    // Tutti i nemici selezionati finiscono in `enemyAppName`, separati da virgola. Ripiega sul
    // testo libero se dalle selezioni non risulta alcun nome.
    val state by stateDelegate
    // Selected ids that match no entry in enemyOptions are dropped silently, and names are joined
    // in the set's iteration order.
    val selectedNames = state.selectedEnemyIds
        .mapNotNull { id -> enemyOptions.firstOrNull { it.id == id }?.displayName }
    // The custom text is used only when no preset matched. If both are empty, a blank enemy is
    // still saved.
    val enemy = selectedNames.joinToString(", ").ifBlank { state.customEnemy }
    AppPrefs(context).setEnemyAppName(enemy)

    // With no mode selected, nothing is written to ModeStore, but setup is still marked completed
    // below.
    val selectedMode = state.selectedMode
    if (selectedMode != null) {
        // New ids are generated on every call, so calling this again writes a mode under a
        // different id.
        val modeId = UUID.randomUUID().toString()
        val scheduleId = UUID.randomUUID().toString()

        val schedule = when (state.scheduleChoice) {
            ScheduleChoice.Suggested -> ModeSchedule(
                id = scheduleId,
                startHour = selectedMode.defaultStartHour,
                startMinute = selectedMode.defaultStartMinute,
                endHour = selectedMode.defaultEndHour,
                endMinute = selectedMode.defaultEndMinute,
                daysOfWeek = selectedMode.defaultDays,
                enabled = true,
            )
            // The custom times come from SetupState, not from the preset's defaults.
            ScheduleChoice.Custom -> ModeSchedule(
                id = scheduleId,
                startHour = state.startHour,
                startMinute = state.startMinute,
                endHour = state.endHour,
                endMinute = state.endMinute,
                // Vuoto = ogni giorno; basta impostare orari di inizio/fine.
                daysOfWeek = emptySet(),
                enabled = true,
            )
            // Nessuna pianificazione: Modalità on-demand.
            ScheduleChoice.None -> null
        }

        val mode = FocusMode(
            id = modeId,
            name = selectedMode.displayName,
            blockedPackages = emptySet(),
            schedules = listOfNotNull(schedule),
        )

        ModeStore(context).upsertMode(mode)
        // Runs after the upsert, so the active id names a mode already stored.
        ModeStore(context).setActiveModeId(modeId)
        // Arms the alarms of the schedule just stored, as savePreset and saveSchedule do.
        ModeScheduler.rescheduleAll(context)
    }

    // Runs last, after every write, so onComplete only runs once the choices are saved.
    AppPrefs(context).setSetupCompleted(true)
    onComplete()
}
