/*
 * Arms one AlarmManager alarm per reminder hour, each firing EngagementNotificationReceiver with
 * the hour as an extra. rescheduleAll re-arms only the enabled default hours. scheduleNext re-arms
 * a single hour, or cancels it if that hour is now disabled. Settings are read on an IO coroutine,
 * and a per-hour PendingIntent lets cancel and schedule reach the same alarm.
 */
package it.valneno.nonet.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object EngagementNotificationScheduler {

  // Default notification hours.
  val defaultHours: List<Int> = listOf(9, 15, 17)

  fun rescheduleAll(appContext: Context) {
    val ctx = appContext.applicationContext
    // The scope is not kept, so the caller can neither await nor cancel this work.
    CoroutineScope(Dispatchers.IO).launch {
      val store = NotificationSettingsStore(ctx)
      val enabled = store.getEnabledHours()

      // Cancel all default hours, then schedule only the enabled ones.
      val now = System.currentTimeMillis()
      // Cancelling first clears alarms for hours turned off, and an enabled hour outside
      // defaultHours is never scheduled.
      for (h in defaultHours) cancelOne(ctx, h)

      for (h in defaultHours.filter { enabled.contains(it) }) {
        val next = nextTriggerMillis(now, h)
        scheduleOne(ctx, h, next)
      }
    }
  }

  /**
   * The returned Job lets the receiver hold its broadcast until the alarm is set.
   */
  fun scheduleNext(appContext: Context, hour: Int, nowMillis: Long = System.currentTimeMillis()): Job {
    val ctx = appContext.applicationContext
    return CoroutineScope(Dispatchers.IO).launch {
      val store = NotificationSettingsStore(ctx)
      if (!store.isHourEnabled(hour)) {
        cancelOne(ctx, hour)
        return@launch
      }
      val next = nextTriggerMillis(nowMillis, hour)
      scheduleOne(ctx, hour, next)
    }
  }

  private fun scheduleOne(context: Context, hour: Int, triggerAtMillis: Long) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    val pi = pendingIntent(context, hour)

    // canScheduleExactAlarms exists only from Android 12, and lower levels need no such check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
    } else {
      // Without exact-alarm permission on Android 12+ the alarm may be inexact.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
    }
  }

  private fun cancelOne(context: Context, hour: Int) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
    am.cancel(pendingIntent(context, hour))
  }

  private fun pendingIntent(context: Context, hour: Int): PendingIntent {
    val i =
      Intent(context, EngagementNotificationReceiver::class.java).apply {
        action = EngagementNotificationReceiver.ACTION_SHOW
        putExtra(EngagementNotificationReceiver.EXTRA_HOUR, hour)
      }
    // Stable per-hour request code.
    return PendingIntent.getBroadcast(
      context,
      hour * 1001,
      i,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  /**
   * Uses the device zone. For example, at 08:30 with hour 9 it returns today 09:00.
   */
  private fun nextTriggerMillis(nowMillis: Long, hour: Int): Long {
    val zone = ZoneId.systemDefault()
    val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMillis), zone)
    val todayAtHour =
      now
        .withHour(hour)
        .withMinute(0)
        .withSecond(0)
        .withNano(0)

    // A time equal to now counts as passed, so firing at exactly 15:00 schedules hour 15 for
    // tomorrow.
    val next = if (!todayAtHour.isAfter(now)) todayAtHour.plusDays(1) else todayAtHour
    return next.toInstant().toEpochMilli()
  }
}
