/*
 * Keeps alarm-manager alarms and the running focus session in step with every enabled mode
 * schedule. reconcileNow first cancels each alarm whose key was saved in ModeStore. It then starts
 * or stops the schedule-driven focus session for the current moment. Finally it arms the next
 * start and stop alarm for each enabled schedule and saves their keys for the next pass. All
 * timing comes from candidateWindows, which builds one window per selected day in the system time
 * zone. Each alarm's PendingIntent is rebuilt from the mode id, schedule id and event kind, so
 * arming and cancelling address the same alarm.
 */
package it.valneno.nonet.modes

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionTrigger
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ModeScheduler {
    private const val TAG = "ModeScheduler"
    const val ACTION_START_MODE = "it.valneno.nonet.ACTION_START_MODE"
    const val ACTION_STOP_MODE = "it.valneno.nonet.ACTION_STOP_MODE"
    const val EXTRA_MODE_ID = "extra_mode_id"
    const val EXTRA_SCHEDULE_ID = "extra_schedule_id"

    /**
     * Launches reconcileNow on a new IO coroutine and returns at once, so the caller gets no
     * result or failure back. It passes the application context so the job holds no reference to
     * the caller.
     */
    fun rescheduleAll(appContext: Context) {
        val context = appContext.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            reconcileNow(context)
        }
    }

    /**
     * Order matters here. Old alarms are cancelled before new ones are armed and before the saved
     * key set is overwritten; if the keys were written first, the previous alarms could no longer
     * be found to cancel. nowMillis lets the whole pass be evaluated at one fixed instant.
     */
    suspend fun reconcileNow(appContext: Context, nowMillis: Long = System.currentTimeMillis()) {
        val context = appContext.applicationContext
        val store = ModeStore(context)
        val modes = store.getModes()

        // Saved keys that fail to parse are dropped, so their alarms are not cancelled here.
        val previousKeys = store.getScheduledAlarmKeys().mapNotNull(::alarmKeyFromString)
        previousKeys.forEach { key ->
            cancelOne(
                appContext = context,
                modeId = key.modeId,
                scheduleId = key.scheduleId,
                eventKind = key.eventKind,
            )
        }

        // Focus sync uses the same nowMillis as the alarm computation below, so both agree on
        // which window is current.
        syncScheduledFocus(context, modes, store, nowMillis)

        val desiredAlarms = desiredAlarms(nowMillis, modes)
        desiredAlarms.forEach { alarm ->
            scheduleOne(
                appContext = context,
                modeId = alarm.modeId,
                scheduleId = alarm.scheduleId,
                eventKind = alarm.eventKind,
                triggerAtMillis = alarm.triggerAtMillis,
            )
        }
        // The saved key set is replaced as a whole. linkedSetOf keeps insertion order and
        // collapses duplicate keys.
        store.setScheduledAlarmKeys(
            desiredAlarms.mapTo(linkedSetOf()) { alarm ->
                alarmKey(alarm.modeId, alarm.scheduleId, alarm.eventKind)
            },
        )
    }

    private fun scheduleOne(
        appContext: Context,
        modeId: String,
        scheduleId: String,
        eventKind: AlarmEventKind,
        triggerAtMillis: Long,
    ) {
        val context = appContext.applicationContext
        // If the alarm service is unavailable, the method returns without arming anything.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = pendingIntent(
            context = context,
            modeId = modeId,
            scheduleId = scheduleId,
            eventKind = eventKind,
        )

        // Exact alarms need no permission below Android 12; from Android 12 on they need the
        // exact-alarm permission. Without it the inexact call lets the system fire the alarm late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }
    }

    private fun cancelOne(
        appContext: Context,
        modeId: String,
        scheduleId: String,
        eventKind: AlarmEventKind,
    ) {
        val context = appContext.applicationContext
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = pendingIntent(
            context = context,
            modeId = modeId,
            scheduleId = scheduleId,
            eventKind = eventKind,
        )
        // Cancelling matches on the action, target component and request code of the rebuilt
        // PendingIntent. Intent extras play no part in that match.
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Returns the earliest window start strictly after now, or null when there is none. Because
     * offsets reach seven days ahead, every selected weekday appears at least once after today.
     * Example: a daily 22:00–06:00 schedule at 23:00 yields tomorrow's 22:00.
     */
    fun nextStartTriggerMillis(nowMillis: Long, schedule: ModeSchedule): Long? {
        val now = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault())
        val today = now.toLocalDate()
        return candidateWindows(today, schedule)
            .map { it.start }
            .filter { it.isAfter(now) }
            .minOrNull()
            ?.toInstant()
            ?.toEpochMilli()
    }

    /**
     * A window already in progress counts here. For a daily 22:00–06:00 schedule at 23:00,
     * yesterday's end (06:00 today) is past, so this returns 06:00 tomorrow.
     */
    fun nextEndTriggerMillis(nowMillis: Long, schedule: ModeSchedule): Long? {
        val now = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault())
        val today = now.toLocalDate()
        return candidateWindows(today, schedule)
            .map { it.end }
            .filter { it.isAfter(now) }
            .minOrNull()
            ?.toInstant()
            ?.toEpochMilli()
    }

    private suspend fun syncScheduledFocus(
        context: Context,
        modes: List<FocusMode>,
        store: ModeStore,
        nowMillis: Long,
    ) {
        val activeMode = activeScheduledModeAt(nowMillis, modes)
        val focusManager = FocusSessionManager(context)
        val focusSnapshot = focusManager.snapshot()

        // When no window covers now, only a session started by a schedule (non-blank
        // scheduledModeId) is stopped. A manual session keeps running.
        if (activeMode == null) {
            if (focusSnapshot.scheduledModeId.isNotBlank()) {
                focusManager.stopFocus()
            }
            return
        }

        // Without a paired tag, activation stops here, before the active mode id is recorded.
        if (focusSnapshot.pairedTagId.isBlank()) {
            Log.w(TAG, "Schedule activation skipped: no NFC pod paired.")
            return
        }

        // The active mode id is saved even when the manual-session check below prevents the focus
        // start.
        store.setActiveModeId(activeMode.mode.id)
        // A manually started focus session is left untouched.
        if (focusSnapshot.focusOn && focusSnapshot.scheduledModeId.isBlank()) {
            return
        }
        // Blocked packages are set before startFocus so the session begins with this mode's list.
        focusManager.setBlockedPackages(activeMode.mode.blockedPackages)
        focusManager.startFocus(SessionTrigger.SCHEDULE, activeMode.mode.id)
    }

    /**
     * When windows from several modes cover now, the one that started latest wins. Example: a
     * window that started at 09:00 beats one that started at 08:00. On equal starts, maxByOrNull
     * keeps the first one found.
     */
    private fun activeScheduledModeAt(nowMillis: Long, modes: List<FocusMode>): ActiveScheduledMode? {
        val now = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault())
        return modes.flatMap { mode ->
            mode.schedules
                .filter { it.enabled }
                .mapNotNull { schedule -> activeWindowFor(now, schedule)?.let { ActiveScheduledMode(mode, schedule, it) } }
        }.maxByOrNull { it.window.start.toInstant().toEpochMilli() }
    }

    /**
     * The start is inclusive and the end is exclusive. At exactly 06:00, a 22:00–06:00 window is
     * no longer active.
     */
    private fun activeWindowFor(now: ZonedDateTime, schedule: ModeSchedule): ScheduleWindow? {
        val today = now.toLocalDate()
        return candidateWindows(today, schedule)
            .firstOrNull { !now.isBefore(it.start) && now.isBefore(it.end) }
    }

    // Windows from yesterday up to a week ahead; an empty day set means every day.
    private fun candidateWindows(today: LocalDate, schedule: ModeSchedule): List<ScheduleWindow> {
        // Yesterday is included so an overnight window that began yesterday can still be found
        // active today.
        val days = schedule.daysOfWeek.ifEmpty { DayOfWeek.entries.toSet() }
        return (-1..7).mapNotNull { offset ->
            val date = today.plusDays(offset.toLong())
            if (date.dayOfWeek !in days) return@mapNotNull null
            val start = date.atTime(schedule.startHour, schedule.startMinute).atZone(ZoneId.systemDefault())
            val end = date.atTime(schedule.endHour, schedule.endMinute).atZone(ZoneId.systemDefault())
            // An end at or before the start rolls to the next day. So 22:00–06:00 ends at 06:00
            // the following day, and equal start and end times give a 24-hour window.
            val normalizedEnd = if (end.isAfter(start)) end else end.plusDays(1)
            ScheduleWindow(start = start, end = normalizedEnd)
        }
    }

    private data class ScheduleWindow(
        val start: ZonedDateTime,
        val end: ZonedDateTime,
    )

    private data class ActiveScheduledMode(
        val mode: FocusMode,
        val schedule: ModeSchedule,
        val window: ScheduleWindow,
    )

    private fun pendingIntent(
        context: Context,
        modeId: String,
        scheduleId: String,
        eventKind: AlarmEventKind,
    ): PendingIntent {
        /**
         * The action tells the receiver whether to start or stop, and the extras carry the ids it
         * acts on.
         */
        val intent = Intent(context, ScheduledModeReceiver::class.java)
            .setAction(
                if (eventKind == AlarmEventKind.Start) ACTION_START_MODE else ACTION_STOP_MODE,
            )
            .putExtra(EXTRA_MODE_ID, modeId)
            .putExtra(EXTRA_SCHEDULE_ID, scheduleId)
        // Stop alarms get a different request code so they don't replace the start alarm.
        val requestCode = (modeId.hashCode() * 31 + scheduleId.hashCode())
            .let { base -> if (eventKind == AlarmEventKind.Start) base else base xor 0x51F0AA }
        /**
         * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
         * FLAG_IMMUTABLE stops the receiver side from altering it.
         */
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Produces up to two alarms per enabled schedule, start then stop, in mode order and then
     * schedule order.
     */
    private fun desiredAlarms(nowMillis: Long, modes: List<FocusMode>): List<ScheduledAlarm> {
        return buildList {
            modes.forEach { mode ->
                mode.schedules.filter { it.enabled }.forEach { schedule ->
                    nextStartTriggerMillis(nowMillis, schedule)?.let { trigger ->
                        add(
                            ScheduledAlarm(
                                modeId = mode.id,
                                scheduleId = schedule.id,
                                eventKind = AlarmEventKind.Start,
                                triggerAtMillis = trigger,
                            ),
                        )
                    }
                    nextEndTriggerMillis(nowMillis, schedule)?.let { trigger ->
                        add(
                            ScheduledAlarm(
                                modeId = mode.id,
                                scheduleId = schedule.id,
                                eventKind = AlarmEventKind.Stop,
                                triggerAtMillis = trigger,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Produces keys such as "m1::s1::Stop", which alarmKeyFromString reverses.
     */
    private fun alarmKey(modeId: String, scheduleId: String, eventKind: AlarmEventKind): String {
        return "$modeId::$scheduleId::${eventKind.name}"
    }

    private fun alarmKeyFromString(value: String): ScheduledAlarmKey? {
        // An id that itself contains "::" splits into extra parts, and the key is rejected by the
        // size check.
        val parts = value.split("::")
        if (parts.size !in 2..3) return null
        val modeId = parts[0].takeIf { it.isNotBlank() } ?: return null
        val scheduleId = parts[1].takeIf { it.isNotBlank() } ?: return null
        // Two-part keys, and keys naming an unknown kind, are read as Start alarms.
        val eventKind = parts.getOrNull(2)
            ?.let { kind -> runCatching { AlarmEventKind.valueOf(kind) }.getOrNull() }
            ?: AlarmEventKind.Start
        return ScheduledAlarmKey(modeId, scheduleId, eventKind)
    }

    private enum class AlarmEventKind {
        Start,
        Stop,
    }

    /**
     * One alarm to arm; triggerAtMillis is wall-clock epoch time for RTC_WAKEUP.
     */
    private data class ScheduledAlarm(
        val modeId: String,
        val scheduleId: String,
        val eventKind: AlarmEventKind,
        val triggerAtMillis: Long,
    )

    /**
     * The parsed form of a saved key, holding just enough to rebuild the PendingIntent for
     * cancelling.
     */
    private data class ScheduledAlarmKey(
        val modeId: String,
        val scheduleId: String,
        val eventKind: AlarmEventKind,
    )
}
