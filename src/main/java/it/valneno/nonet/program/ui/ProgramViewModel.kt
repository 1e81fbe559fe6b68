package it.valneno.nonet.program.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.valneno.nonet.BuildConfig
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionRecord
import it.valneno.nonet.program.content.ProgramContent
import it.valneno.nonet.program.content.ProgramContentLoader
import it.valneno.nonet.program.content.TaskDay
import it.valneno.nonet.program.data.ProgramPrefs
import it.valneno.nonet.program.data.TaskLogEntry
import it.valneno.nonet.program.data.TaskLogStore
import it.valneno.nonet.program.net.ApiResult
import it.valneno.nonet.program.net.NonetApi
import it.valneno.nonet.program.net.newEventId
import it.valneno.nonet.program.push.PushTokenSync
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel del programma 5 settimane. Espone lo stato osservabile del
 * programma e accede a [it.valneno.nonet.program.content.ProgramContent],
 * [it.valneno.nonet.program.data.ProgramPrefs] (preferenze per-utente)
 * e [it.valneno.nonet.program.net.NonetApi] (sync).
 *
 * Le transizioni di stato dell'attivazione:
 *  - **Idle → InFlight → Success**: attivazione riuscita
 *  - **Idle → InFlight → Error(msg)**: errore lato server
 *
 * Il flow principale [todaysTask] combina `level + currentWeek + currentDay`
 * e restituisce il task del giorno corrente — emette `null` se il livello
 * non è ancora assegnato (utente non attivo).
 */
class ProgramViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = ProgramPrefs(application)
    /**
     * This can be null; todaysTask, allTasks and levelColorHex then return null, an empty list and
     * the fallback colour.
     */
    private val content: ProgramContent? = ProgramContentLoader.load(application)
    private val taskLogStore = TaskLogStore(application)
    private val api = NonetApi(application)

    private val focusSessionManager = FocusSessionManager(application)

    private val _lastPodAutoCompletion = MutableStateFlow<PodAutoCompletion?>(null)

    /**
     * Emesso dopo che una sessione Pod ha marcato automaticamente il task
     * del giorno come fatto. Si azzera con [clearPodAutoCompletion].
     *
     * `null` quando non c'è niente da annunciare.
     */
    val lastPodAutoCompletion: StateFlow<PodAutoCompletion?> = _lastPodAutoCompletion.asStateFlow()

    /** Resetta [lastPodAutoCompletion]. */
    fun clearPodAutoCompletion() { _lastPodAutoCompletion.value = null }

    /** Start of the focus session during which today's task was marked done by hand; 0 if none. */
    private var handDoneSessionStartMillis = 0L

    init {
        // Ascolta le sessioni completate: se il task del giorno richiede il Pod
        // e la durata basta, marca automaticamente il task del giorno come DONE.
        // Esegue in viewModelScope per non bloccare la UI.
        viewModelScope.launch {
            // The collector lives as long as viewModelScope, and each session is handled
            // completely before the next one. A second session for the same day therefore finds
            // the "done" entry and does nothing.
            focusSessionManager.sessionCompletedFlow.collect { session ->
                handleCompletedPodSession(session)
            }
        }
    }

    /** Annuncio dell'auto-completamento di un task tramite sessione Pod. */
    data class PodAutoCompletion(
        val taskId: String,
        val title: String,
        val actualMinutes: Int,
        val targetMinutes: Int,
    )

    val isActivated: StateFlow<Boolean> =
        prefs.isActivated.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * A level of 0 means "not assigned" and is also the value before prefs emits; todaysTask and
     * allTasks treat it as inactive.
     */
    val level: StateFlow<Int> =
        prefs.level.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Week and day default to 1 until prefs emits, so the cursor always starts at week 1 day 1.
     */
    val currentWeek: StateFlow<Int> =
        prefs.currentWeek.stateIn(viewModelScope, SharingStarted.Eagerly, 1)

    val currentDay: StateFlow<Int> =
        prefs.currentDay.stateIn(viewModelScope, SharingStarted.Eagerly, 1)

    val streakCurrent: StateFlow<Int> =
        prefs.streakCurrent.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val streakBest: StateFlow<Int> =
        prefs.streakBest.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val totalDone: StateFlow<Int> =
        prefs.totalDone.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    val totalPostponed: StateFlow<Int> =
        prefs.totalPostponed.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val _activationState = MutableStateFlow<ActivationState>(ActivationState.Idle)
    val activationState: StateFlow<ActivationState> = _activationState.asStateFlow()

    /**
     * Task del giorno corrente — null se l'utente non è ancora attivo o se
     * [content] non è disponibile.
     */
    val todaysTask: StateFlow<TaskDay?> =
        combine(level, currentWeek, currentDay) { lv, week, day ->
            if (lv > 0 && content != null) content.task(lv, week, day)
            else null
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Tutti i task del livello corrente; lista vuota se il livello non è
     * assegnato o il contenuto non è disponibile.
     */
    fun allTasks(): List<TaskDay> =
        if (level.value > 0 && content != null) content.tasks(level.value)
        else emptyList()

    /**
     * Ritorna lo stato di un task specifico (week,day):
     * - TODAY se è il task di currentWeek+currentDay
     * - DONE / POSTPONED / SKIPPED secondo lo stato nel taskLogStore
     * - FUTURE se oltre il current (o con stato sconosciuto nel log)
     * - SKIPPED se prima del current ma senza voce nel log
     */
    suspend fun dayStatus(week: Int, day: Int): DayStatus {
        // Today wins over the log, so today's task shows as Today even if it already has a "done"
        // or "postponed" entry.
        val isToday = (week == currentWeek.value && day == currentDay.value)
        if (isToday) return DayStatus.Today

        val logEntry = taskLogStore.get(week, day)
        if (logEntry != null) {
            // Any status string other than the three known ones falls back to Future.
            return when (logEntry.status) {
                "done" -> DayStatus.Done
                "postponed" -> DayStatus.Postponed
                "skipped" -> DayStatus.Skipped
                else -> DayStatus.Future
            }
        }
        // Days are compared as a linear index (week - 1) * 7 + day. For example, week 2 day 3 is
        // 10 and week 1 day 7 is 7, so with the cursor at week 2 day 3, week 1 day 7 with no log
        // entry is shown as Skipped.
        val isBeforeToday = (week - 1) * 7 + day < (currentWeek.value - 1) * 7 + currentDay.value
        return if (isBeforeToday) DayStatus.Skipped else DayStatus.Future
    }

    /** Stato di un giorno del programma. */
    enum class DayStatus { Done, Postponed, Skipped, Today, Future }

    /**
     * Colore hex del livello corrente.
     * `#0A0A0A` se content/level non sono disponibili (fallback).
     */
    fun levelColorHex(): String {
        val meta = content?.levelMeta(level.value)
        return meta?.color ?: "#0A0A0A"
    }

    /**
     * Tenta l'attivazione del device con [code] (6 cifre).
     *
     * Una volta avviata:
     *  - Idle → InFlight.
     *  - InFlight → Success: prefs salvate, [isActivated] passa a `true`.
     *  - InFlight → Error: espone il messaggio user-friendly.
     */
    fun activate(code: String) {
        viewModelScope.launch {
            // Tiene solo le cifre (es. codici incollati con spazi o trattini).
            val cleaned = code.filter { it.isDigit() }
            // The length is checked after filtering. "12 34 56" passes as 123456, while 7 digits,
            // or 5 digits plus letters, are rejected.
            if (cleaned.length != 6) {
                // The state goes straight to Error without passing through InFlight, so no network
                // call is made.
                _activationState.value = ActivationState.Error("Inserisci tutte e 6 le cifre.")
                return@launch
            }
            // InFlight is set only after validation passes, just before the network call.
            _activationState.value = ActivationState.InFlight
            val deviceId = prefs.deviceId()
            val result = api.activateCode(cleaned, deviceId, BuildConfig.VERSION_NAME)
            when (result) {
                is ApiResult.Ok -> {
                    val data = result.value
                    // If the expiry can't be parsed, it falls back to 30 days from now: 30 * 24 *
                    // 60 * 60 * 1000 = 2,592,000,000 ms.
                    val expiresMs = isoToEpochMillis(data.jwtExpiresAt)
                        ?: (System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)
                    // If the start date can't be parsed, the current time is used instead.
                    val startedMs = isoToEpochMillis(data.startedAt) ?: System.currentTimeMillis()
                    prefs.saveActivation(
                        userId = data.userId,
                        email = data.email,
                        jwt = data.jwt,
                        jwtExpiresAtMillis = expiresMs,
                        level = data.level,
                        hasPod = data.hasPod,
                        programStartedAtMillis = startedMs,
                        currentWeek = data.currentWeek,
                        currentDay = data.currentDay,
                    )
                    // Called after saveActivation, so the activation is already stored when the
                    // upload is attempted.
                    PushTokenSync.uploadIfPossible(getApplication())
                    _activationState.value = ActivationState.Success
                }
                is ApiResult.Err -> {
                    // A blank server message is replaced by a generic text, so Error never carries
                    // an empty string.
                    val msg = result.error.userMessage.ifBlank { "Errore." }
                    _activationState.value = ActivationState.Error(msg)
                }
            }
        }
    }

    /** Riporta lo stato di attivazione a Idle dopo un errore. */
    fun dismissActivationError() {
        _activationState.value = ActivationState.Idle
    }

    // ─────────────────────────────────────────────────────────────────────
    // Magic-link flow
    // ─────────────────────────────────────────────────────────────────────
    //
    // L'app riceve un magic token e lo verifica con il server, ottenendo
    // JWT + email + dati del programma.
    //
    // In alternativa c'è un flow "email-fallback": l'utente inserisce
    // l'email e il server spedisce una nuova email con un magic-link.

    /**
     * Stati del flow email-fallback (utente inserisce l'email a mano).
     * Distinto da [ActivationState] perché qui il success è "email
     * inviata", non "attivato".
     */
    sealed interface MagicLinkState {
        /** Stato iniziale + dopo resetMagicLinkState. */
        data object Idle : MagicLinkState
        /** Submit in volo. */
        data object Sending : MagicLinkState
        /** Email inviata con successo. L'utente deve aprire la mail. */
        data object Sent : MagicLinkState
        /** Errore recuperabile. */
        data class Error(val message: String) : MagicLinkState
    }

    private val _magicLinkState = MutableStateFlow<MagicLinkState>(MagicLinkState.Idle)
    val magicLinkState: StateFlow<MagicLinkState> = _magicLinkState.asStateFlow()

    fun resetMagicLinkState() { _magicLinkState.value = MagicLinkState.Idle }

    /**
     * Chiede al server di inviare un magic-link all'email indicata, dopo
     * una validazione minima del formato.
     */
    fun sendMagicLink(email: String) {
        viewModelScope.launch {
            val trimmed = email.trim()
            if (!trimmed.contains("@") || !trimmed.contains(".") || trimmed.length < 6) {
                _magicLinkState.value = MagicLinkState.Error("Email non valida.")
                return@launch
            }
            _magicLinkState.value = MagicLinkState.Sending
            val deviceId = prefs.deviceId()
            val result = api.sendMagicLink(trimmed, deviceId, BuildConfig.VERSION_NAME)
            when (result) {
                is ApiResult.Ok -> _magicLinkState.value = MagicLinkState.Sent
                is ApiResult.Err -> _magicLinkState.value = MagicLinkState.Error(
                    result.error.userMessage.ifBlank { "Errore di rete." }
                )
            }
        }
    }

    /**
     * Stati della verifica di un magic token.
     * Riusa la stessa semantica di [ActivationState] ma è esposto come
     * `MagicConsumeState` per chiarezza.
     */
    sealed interface MagicConsumeState {
        data object Working : MagicConsumeState
        data object Success : MagicConsumeState
        data class Error(val message: String) : MagicConsumeState
    }

    /**
     * Starts as Working rather than an idle state, so a screen observing it shows progress even
     * before consumeMagicLink is called.
     */
    private val _magicConsumeState = MutableStateFlow<MagicConsumeState>(MagicConsumeState.Working)
    val magicConsumeState: StateFlow<MagicConsumeState> = _magicConsumeState.asStateFlow()

    /**
     * Verifica [magicToken] con il server. Una volta consumato, il server
     * restituisce tutto quello che serve per attivare lo stesso device —
     * saveActivation è il path comune con l'activate-via-code.
     */
    fun consumeMagicLink(magicToken: String) {
        viewModelScope.launch {
            // Reset to Working on every call, so an earlier Error is cleared when a retry starts.
            _magicConsumeState.value = MagicConsumeState.Working
            val deviceId = prefs.deviceId()
            val result = api.verifyMagicToken(magicToken, deviceId, BuildConfig.VERSION_NAME)
            when (result) {
                is ApiResult.Ok -> {
                    val data = result.value
                    // Same fallbacks as in activate: 30 days for an unparsable expiry, the current
                    // time for an unparsable start.
                    val expiresMs = isoToEpochMillis(data.jwtExpiresAt)
                        ?: (System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)
                    val startedMs = isoToEpochMillis(data.startedAt) ?: System.currentTimeMillis()
                    prefs.saveActivation(
                        userId = data.userId,
                        email = data.email,
                        jwt = data.jwt,
                        jwtExpiresAtMillis = expiresMs,
                        level = data.level,
                        hasPod = data.hasPod,
                        programStartedAtMillis = startedMs,
                        currentWeek = data.currentWeek,
                        currentDay = data.currentDay,
                    )
                    PushTokenSync.uploadIfPossible(getApplication())
                    _magicConsumeState.value = MagicConsumeState.Success
                }
                is ApiResult.Err -> _magicConsumeState.value = MagicConsumeState.Error(
                    result.error.userMessage.ifBlank { "Errore." }
                )
            }
        }
    }

    /** Segna "fatto" un task, opzionalmente con una nota. */
    fun markTaskDone(task: TaskDay, note: String? = null) {
        viewModelScope.launch {
            val entry = TaskLogEntry(
                taskId = task.id,
                week = task.week,
                day = task.day,
                status = "done",
                completedAtMillis = System.currentTimeMillis(),
                userNote = note,
            )
            taskLogStore.put(entry)
            // The best streak is read from the cached StateFlow before the counter is bumped.
            prefs.bumpDoneCounter(streakBest.value)
            // Avanza cursore solo se questo era il task del giorno (non retro).
            if (task.week == currentWeek.value && task.day == currentDay.value) {
                // A running session has served this day: it must not complete the next one.
                if (focusSessionManager.focusOnFlow().first()) {
                    handDoneSessionStartMillis = focusSessionManager.focusStartMillisFlow().first()
                }
                val (nextWeek, nextDay) = advance(currentWeek.value, currentDay.value)
                prefs.advanceTo(nextWeek, nextDay)
            }
            // Sync lato server. Se fallisce, l'entry locale resta non-synced.
            syncToServer(entry, noteLen = note?.length)
        }
    }

    /** Rimanda il task: registra lo stato "postponed" senza perdere il task. */
    fun postponeTask(task: TaskDay) {
        viewModelScope.launch {
            val entry = TaskLogEntry(
                taskId = task.id,
                week = task.week,
                day = task.day,
                status = "postponed",
                completedAtMillis = System.currentTimeMillis(),
            )
            taskLogStore.put(entry)
            // A postponed task does not advance the cursor, so the same task stays today's.
            prefs.bumpPostponedCounter()
            // Postponed: NON avanza currentDay.
            syncToServer(entry, noteLen = null)
        }
    }

    /**
     * Chiamato per ogni sessione completata emessa da [FocusSessionManager].
     * Se l'utente è attivo, il task del giorno richiede il Pod e la sessione
     * è durata abbastanza, marca automaticamente il task come `done` con
     * tracciabilità `linkedPodSessionId`.
     *
     * No-op se:
     *  - l'utente non è attivo o non c'è un task del giorno
     *  - il task non richiede il Pod o non ha minuti previsti > 0
     *  - il task è già segnato come done
     *  - il task del giorno prima è stato segnato done a mano durante la sessione
     *  - durationMinutes < 80% del minimo previsto
     */
    private suspend fun handleCompletedPodSession(session: SessionRecord) {
        // isActivated starts at false until prefs emits, so a session that completes before that
        // first emission is ignored.
        if (!isActivated.value) return
        val task = todaysTask.value ?: return
        if (!task.pod.requiresPod) return
        val minimum = task.pod.minutes ?: return
        if (minimum <= 0) return

        // Idempotenza: se il task è già done, non sovrascriviamo.
        val existing = taskLogStore.get(task.week, task.day)
        // Only an existing "done" entry stops the auto-completion. A "postponed" or "skipped"
        // entry for today is overwritten with "done".
        if (existing?.status == "done") return
        // The session was running when the day before was marked done by hand.
        if (session.startMs == handDoneSessionStartMillis) return

        // The threshold is 80% of the minimum. A 25-minute minimum needs 20 minutes; a 12-minute
        // minimum gives 9.6, so a 9-minute session does not count.
        if (session.durationMinutes < minimum * 0.8) return

        val entry = TaskLogEntry(
            taskId = task.id,
            week = task.week,
            day = task.day,
            status = "done",
            completedAtMillis = System.currentTimeMillis(),
            userNote = null,
            linkedPodSessionId = session.id,
            podActualMinutes = session.durationMinutes,
        )
        taskLogStore.put(entry)
        prefs.bumpDoneCounter(streakBest.value)
        // Same rule as markTaskDone: the cursor moves only when the task is still the current
        // day's.
        if (task.week == currentWeek.value && task.day == currentDay.value) {
            val (nextWeek, nextDay) = advance(currentWeek.value, currentDay.value)
            prefs.advanceTo(nextWeek, nextDay)
        }
        syncToServer(entry, noteLen = null)

        // Annuncia il completamento alla UI.
        _lastPodAutoCompletion.value = PodAutoCompletion(
            taskId = task.id,
            title = task.title,
            actualMinutes = session.durationMinutes,
            targetMinutes = minimum,
        )
    }

    /**
     * Best-effort sync al backend. Se l'utente non ha JWT, skippa. Se la
     * chiamata fallisce, l'entry locale resta non-synced.
     */
    private suspend fun syncToServer(entry: TaskLogEntry, noteLen: Int?) {
        // Without a JWT nothing is sent and the entry is not marked synced.
        val jwt = prefs.jwt() ?: return
        val completedAt = millisToIso(entry.completedAtMillis)
        // A new event id is generated on every call, including retries of the same entry.
        val eventId = newEventId()
        val r = api.taskComplete(
            jwt,
            eventId,
            entry.taskId,
            entry.status,
            completedAt,
            entry.linkedPodSessionId,
            entry.podActualMinutes,
            noteLen,
            null,
        )
        // The entry is marked synced by taskId only on Ok; on Err it stays unsynced.
        if (r is ApiResult.Ok) taskLogStore.markSynced(entry.taskId)
    }

    /** Avanza (week, day) di un giorno, fermandosi a settimana 5, giorno 7. */
    private fun advance(week: Int, day: Int): Pair<Int, Int> {
        // The cursor stops at the last day. (2, 7) becomes (3, 1), but (5, 7) stays (5, 7), so
        // completing the final task leaves the cursor there.
        return when {
            day < 7 -> week to (day + 1)
            week < 5 -> (week + 1) to 1
            else -> 5 to 7  // saturato a fase finale
        }
    }

    companion object {
        /** Formattatore ISO-8601 UTC con millisecondi, condiviso. */
        private val iso: SimpleDateFormat by lazy {
            // The pattern has a literal 'Z' and always formats in UTC. Locale.US keeps the digits
            // ASCII whatever the device locale is.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }

        private fun millisToIso(millis: Long): String = iso.format(Date(millis))

        /**
         * Parsa stringhe tipo `2026-06-02T15:00:00.000Z` (o senza millis,
         * con offset) in millis epoch. Null se la stringa è malformata.
         */
        private fun isoToEpochMillis(s: String): Long? = try {
            // This first attempt only accepts the exact form with milliseconds and a literal Z.
            // Anything else throws, or returns null, and is handled below.
            iso.parse(s)?.time
        } catch (_: Throwable) {
            try {
                // The fallback accepts seconds without milliseconds plus an offset via XXX (which
                // also accepts Z). For example, T17:00:00+02:00 gives the same instant as
                // T15:00:00Z.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(s)?.time
            } catch (_: Throwable) { null }
        }
    }

    /**
     * Transizioni di stato del flow attivazione.
     *
     *  - [Idle]: all'avvio e dopo [dismissActivationError].
     *  - [InFlight]: la chiamata di attivazione è in volo.
     *  - [Success]: tutto ok, prefs salvate.
     *  - [Error]: errore recuperabile (codice incompleto o rifiutato).
     */
    sealed interface ActivationState {
        data object Idle : ActivationState
        data object InFlight : ActivationState
        data object Success : ActivationState
        data class Error(val message: String) : ActivationState
    }
}
