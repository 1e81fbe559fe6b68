/*
 * Runs the lifecycle of a focus session on top of persisted preferences. startFocus stores the
 * start time, the SOS baseline and the trigger, then sets focus on and starts the overlay shield.
 * stopFocus reverses this, saves a SessionRecord, emits it on a process-wide shared flow and adds
 * the duration to the running total. State can be read as flows mapped from FocusPrefs or as a
 * one-shot snapshot. Emergency unbricks are rationed per local calendar day, and blocked package
 * sets have the own package and home launchers removed on every read and write.
 */
package it.valneno.nonet.focus

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import it.valneno.nonet.overlay.OverlayShieldService
import it.valneno.nonet.prefs.AppPrefs
import it.valneno.nonet.util.Permissions
import it.valneno.nonet.widget.NonetStatusWidgetUpdater
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class FocusSessionManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = FocusPrefs(appContext)
    private val appPrefs = AppPrefs(appContext)

    /** Persiste ogni sessione completata. */
    val sessionStore = SessionStore(appContext)

    /**
     * Emette ogni volta che una sessione di focus si completa (`stopFocus`), da qualunque istanza:
     * the flow is shared by the process, so the Pod screen's manager reaches AppRoot's collector.
     */
    val sessionCompletedFlow: SharedFlow<SessionRecord> = _sessionCompleted.asSharedFlow()

    /**
     * Three SOS uses per day, each lasting 15 min (900,000 ms) with a 60 min (3,600,000 ms)
     * cooldown measured from activation. A new SOS can therefore start no earlier than 45 min
     * after the previous one ends on its own.
     */
    private val dailySosLimit = 3
    private val sosDurationMillis = 15 * 60_000L
    private val sosCooldownMillis = 60 * 60_000L

    /**
     * App che NON possono essere bloccate:
     *  - il proprio package
     *  - tutti i launcher installati (rilevati con la query dell'intent HOME)
     */
    private val excludedPackages: Set<String> by lazy {
        // Computed on first access and cached for the life of this instance, so a launcher
        // installed later is excluded only by a new manager.
        val pm = appContext.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // MATCH_ALL asks for every matching home activity, not only the default one. The
        // suppression covers the int-flag overload of queryIntentActivities.
        @Suppress("DEPRECATION")
        val launchers = pm.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL)
            .mapNotNull { it.activityInfo?.packageName }
        // Launcher rilevati + il proprio package
        launchers.toSet() + appContext.packageName
    }

    fun focusOnFlow(): Flow<Boolean> = prefs.focusOn

    /**
     * Filtering on read as well as on write hides entries stored before they became excluded. For
     * example, a stored set of {launcher, x} is returned as {x}.
     */
    fun blockedPackagesFlow(): Flow<Set<String>> = prefs.blockedPackages.map { packages ->
        packages - excludedPackages
    }

    fun pairedTagIdFlow(): Flow<String> = prefs.pairedTagId
    fun scheduledModeIdFlow(): Flow<String> = prefs.scheduledModeId

    // ── Statistiche sessione corrente ────────────────────────────────────
    fun focusStartMillisFlow(): Flow<Long> = prefs.focusStartMillis
    fun totalFocusMillisFlow(): Flow<Long> = prefs.totalFocusMillis
    fun blockedOpenAttemptsFlow(): Flow<Int> = prefs.blockedOpenAttempts
    fun sabotageAttemptsFlow(): Flow<Int> = prefs.sabotageAttempts
    /**
     * Reports true only while the preference is set and device admin is active at the moment of
     * emission. The admin check runs only when the preference flow itself emits.
     */
    fun strictModeEnabledFlow(): Flow<Boolean> = prefs.strictModeEnabled.map { enabled ->
        enabled && Permissions.isDeviceAdminActive(appContext)
    }
    fun sosUntilMillisFlow(): Flow<Long> = prefs.sosUntilMillis
    fun sosCooldownUntilMillisFlow(): Flow<Long> = prefs.sosCooldownUntilMillis
    fun sosCountFlow(): Flow<Int> = prefs.sosCount
    fun emergencyUnbricksRemainingFlow(): Flow<Int> = prefs.emergencyUnbricksRemaining

    /**
     * Each field is read with its own first() call, one after another, not as a single atomic
     * read. Strict mode and the package set are derived the same way as their flows.
     */
    suspend fun snapshot(): FocusSnapshot {
        val deviceAdminActive = Permissions.isDeviceAdminActive(appContext)
        val strictModeEnabled = prefs.strictModeEnabled.first() && deviceAdminActive
        return FocusSnapshot(
            focusOn = prefs.focusOn.first(),
            blockedPackages = prefs.blockedPackages.first() - excludedPackages,
            pairedTagId = prefs.pairedTagId.first(),
            scheduledModeId = prefs.scheduledModeId.first(),
            focusStartMillis = prefs.focusStartMillis.first(),
            totalFocusMillis = prefs.totalFocusMillis.first(),
            blockedOpenAttempts = prefs.blockedOpenAttempts.first(),
            sabotageAttempts = prefs.sabotageAttempts.first(),
            strictModeEnabled = strictModeEnabled,
            sosUntilMillis = prefs.sosUntilMillis.first(),
            sosCooldownUntilMillis = prefs.sosCooldownUntilMillis.first(),
            sosCount = prefs.sosCount.first(),
            emergencyUnbricksRemaining = prefs.emergencyUnbricksRemaining.first(),
            sosCountAtSessionStart = prefs.sosCountAtSessionStart.first(),
            currentSessionTrigger = SessionTrigger.fromString(prefs.currentSessionTrigger.first()),
        )
    }

    suspend fun setBlockedPackages(packages: Set<String>) {
        prefs.setBlockedPackages(packages - excludedPackages)
    }

    suspend fun pairTag(tagId: String) {
        prefs.setPairedTagId(tagId)
        NonetStatusWidgetUpdater.requestUpdate(appContext)
    }

    suspend fun startFocus(
        trigger: SessionTrigger = SessionTrigger.MANUAL,
        scheduledModeId: String = "",
    ) {
        // Calling this while focus is on is a no-op except for the mode id. The start time,
        // trigger and SOS baseline of the running session are kept.
        val current = snapshot()
        if (current.focusOn) {
            // Focus già attivo: aggiorna solo il modeId programmato se necessario.
            if (current.scheduledModeId != scheduledModeId) {
                prefs.setScheduledModeId(scheduledModeId)
            }
            return
        }
        // Clears any leftover SOS window so that the new session starts with the shield active.
        prefs.setSosUntilMillis(0L)
        prefs.setScheduledModeId(scheduledModeId)
        prefs.setFocusStartMillis(System.currentTimeMillis())
        // Snapshot del count SOS: quando terminerà la sessione, (count - start)
        // ci restituisce "quante volte hai ceduto in sessione".
        prefs.setSosCountAtSessionStart(prefs.sosCount.first())
        prefs.setCurrentSessionTrigger(trigger)
        // Focus is switched on only after the start fields are written, and the shield starts
        // last.
        prefs.setFocusOn(true)
        NonetStatusWidgetUpdater.requestUpdate(appContext)
        OverlayShieldService.init(appContext)
    }

    /**
     * Memorizza il nome del modo attivo.
     * Usato da [stopFocus] per costruire il [SessionRecord].
     */
    suspend fun setActiveModeName(name: String) {
        prefs.setActiveModeName(name)
    }

    suspend fun stopFocus() {
        val current = snapshot()
        // Returns early when focus is already off, so a second stop saves no duplicate record.
        if (!current.focusOn) return

        // The shield stops before any record is built, so it ends even when no record is written
        // below.
        prefs.setFocusOn(false)
        OverlayShieldService.stop(appContext)

        val now = System.currentTimeMillis()
        // A record is written only for a positive start time that is not in the future. If the
        // clock moves back before the start, no record is saved and the total is unchanged, but
        // the reset below still runs.
        if (current.focusStartMillis > 0L && current.focusStartMillis <= now) {
            val modeName = prefs.activeModeName.first().ifBlank { "Focus" }
            val enemyApp = appPrefs.enemyAppName.first()
            // Baseline 2 and count 3 give 1 SOS this session. If the daily reset drops the count
            // to 0 mid-session and one SOS is then used, 1 - 2 = -1 is clamped to 0.
            val sosThisSession = (current.sosCount - current.sosCountAtSessionStart).coerceAtLeast(0)
            val record = SessionRecord(
                profileName = modeName,
                startMs = current.focusStartMillis,
                endMs = now,
                sosCount = sosThisSession,
                enemyAppName = enemyApp,
                completed = true,
                trigger = current.currentSessionTrigger,
            )
            sessionStore.save(record)
            // The flow has no replay and a buffer of one, so tryEmit never suspends. The record is
            // already saved whether or not a collector receives it.
            _sessionCompleted.tryEmit(record)
            val sessionDuration = now - current.focusStartMillis
            prefs.setTotalFocusMillis(current.totalFocusMillis + sessionDuration)
        }

        // These resets run even when no record was written.
        prefs.setFocusStartMillis(0L)
        prefs.setScheduledModeId("")
        prefs.setSosUntilMillis(0L)
        NonetStatusWidgetUpdater.requestUpdate(appContext)
    }

    suspend fun recordBlockedAttempt() {
        // Adds one to the stored count. Nothing in this manager resets it, including startFocus
        // and stopFocus.
        val current = prefs.blockedOpenAttempts.first()
        prefs.setBlockedOpenAttempts(current + 1)
    }

    suspend fun recordSabotageAttempt() {
        val current = prefs.sabotageAttempts.first()
        prefs.setSabotageAttempts(current + 1)
    }

    suspend fun setStrictModeEnabled(enabled: Boolean) {
        // A request to enable strict mode is stored as false unless device admin is active right
        // now.
        val deviceAdminActive = Permissions.isDeviceAdminActive(appContext)
        prefs.setStrictModeEnabled(enabled && deviceAdminActive)
    }

    suspend fun ensureDailySosReset(nowMillis: Long = System.currentTimeMillis()) {
        val windowStart = startOfDayMillis(nowMillis)
        // The window key is local midnight. Any difference, whether a new day or a changed time
        // zone, resets the count, remaining uses and cooldown.
        if (prefs.sosWindowStartMillis.first() == windowStart) return

        prefs.setSosWindowStartMillis(windowStart)
        prefs.setSosCount(0)
        prefs.setEmergencyUnbricksRemaining(dailySosLimit)
        prefs.setSosCooldownUntilMillis(0L)
    }

    suspend fun useEmergencyUnbrick(nowMillis: Long = System.currentTimeMillis()): EmergencyUnbrickResult {
        ensureDailySosReset(nowMillis)

        val sosCount = prefs.sosCount.first()
        // Remaining uses are derived from the count, not from the stored remaining field. A count
        // of 3 gives 0 remaining, and the result stays disabled until the next local midnight.
        val remaining = (dailySosLimit - sosCount).coerceAtLeast(0)
        if (remaining <= 0) {
            return EmergencyUnbrickResult.Disabled(
                usedCount = dailySosLimit,
                remainingCount = 0,
                nextAvailableAtMillis = startOfNextDayMillis(nowMillis),
            )
        }

        val cooldownUntil = prefs.sosCooldownUntilMillis.first()
        // With count 1, a cooldown until 10:30 and a time of 10:00, this returns Disabled with 1
        // used, 2 remaining and availability at 10:30.
        if (cooldownUntil > nowMillis) {
            return EmergencyUnbrickResult.Disabled(
                usedCount = sosCount,
                remainingCount = remaining,
                nextAvailableAtMillis = cooldownUntil,
            )
        }

        // Activating with count 1 stores count 2, 1 remaining, an SOS window of now + 15 min and a
        // cooldown of now + 60 min.
        prefs.setSosCount(sosCount + 1)
        prefs.setEmergencyUnbricksRemaining(dailySosLimit - (sosCount + 1))
        prefs.setSosUntilMillis(nowMillis + sosDurationMillis)
        prefs.setSosCooldownUntilMillis(nowMillis + sosCooldownMillis)
        NonetStatusWidgetUpdater.requestUpdate(appContext)
        return EmergencyUnbrickResult.Activated
    }

    /**
     * Ends the SOS window early and restarts the shield only if focus is still on.
     */
    suspend fun endEmergencyUnbrick() {
        val current = snapshot()
        prefs.setSosUntilMillis(0L)
        if (current.focusOn) {
            OverlayShieldService.init(appContext)
        }
        NonetStatusWidgetUpdater.requestUpdate(appContext)
    }

    /**
     * Uses the system zone for both conversions, and atStartOfDay handles days that do not begin
     * at 00:00.
     */
    private fun startOfDayMillis(nowMillis: Long): Long =
        Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDate()
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun startOfNextDayMillis(nowMillis: Long): Long =
        Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDate()
            .plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private companion object {
        // Held in the companion so that every manager instance emits to and exposes the same flow.
        private val _sessionCompleted = MutableSharedFlow<SessionRecord>(extraBufferCapacity = 1)
    }
}
