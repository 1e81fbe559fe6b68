/*
 * Shows the reminder for one hour and then re-arms that hour's alarm. After checking the action
 * and the notification permission, it posts a notification whose title, body and ID depend on the
 * hour extra. Tapping the notification opens MainActivity and dismisses it.
 * EngagementNotificationScheduler.scheduleNext then sets the next alarm while goAsync keeps the
 * broadcast open.
 */
package it.valneno.nonet.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import it.valneno.nonet.MainActivity
import it.valneno.nonet.R
import it.valneno.nonet.util.Permissions

class EngagementNotificationReceiver: BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != ACTION_SHOW) return

    // Returning here also skips the scheduleNext call at the end, so this call sets no further
    // alarm for the hour.
    if (!Permissions.hasPostNotificationsPermission(context)) return

    // A missing extra gives 0, which gets the generic title and body and notification ID 9000.
    val hour = intent.getIntExtra(EXTRA_HOUR, 0)

    ensureNotificationChannel(context)

    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Request code 0 with FLAG_UPDATE_CURRENT means every hour's notification reuses one
    // PendingIntent to MainActivity.
    val openIntent =
      PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

    val notification: Notification =
      NotificationCompat
        .Builder(context, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setContentTitle(notificationTitleForHour(hour))
        .setContentText(notificationBodyForHour(hour))
        .setContentIntent(openIntent)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .build()

    nm.notify(notificationIdForHour(hour), notification)
    // Schedule the next occurrence for this hour; goAsync keeps the process alive until it is set.
    val pending = goAsync()
    // invokeOnCompletion fires however the job ends, so finish runs even if scheduling throws or
    // is cancelled.
    EngagementNotificationScheduler.scheduleNext(context, hour).invokeOnCompletion { pending.finish() }
  }

  /**
   * Hours other than 9, 15 and 17 fall back to the generic Focus text, and the body below uses the
   * same three hours.
   */
  private fun notificationTitleForHour(hour: Int): String =
    when (hour) {
      9 -> "Parti con intenzione"
      15 -> "Controlla il pilota automatico"
      17 -> "Chiudi bene la giornata"
      else -> "Rientra in Focus"
    }

  private fun notificationBodyForHour(hour: Int): String =
    when (hour) {
      9 -> "Apri NONET e scegli cosa tenere fuori prima che inizi lo scrolling."
      15 -> "Se hai perso il filo, riattiva Focus e riprendi una cosa sola."
      17 -> "Ultimo check: togli le distrazioni che non ti servono stasera."
      else -> "Apri NONET e rientra in Focus."
    }

  /**
   * For example, hour 15 gives 9015, so a repeat for the same hour replaces the earlier
   * notification instead of stacking.
   */
  private fun notificationIdForHour(hour: Int): Int =
    // Stable ID per hour.
    9000 + hour

  /**
   * Creating a channel that already exists does not reset the importance the user chose, so
   * running this on every receive keeps the user's settings.
   */
  private fun ensureNotificationChannel(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(
      NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        "NONET Reminder",
        NotificationManager.IMPORTANCE_DEFAULT,
      ),
    )
  }

  companion object {
    const val ACTION_SHOW = "it.valneno.nonet.ACTION_ENGAGEMENT_NOTIFY"
    const val EXTRA_HOUR = "extra_hour"

    private const val NOTIFICATION_CHANNEL_ID = "nonet_engagement"
  }
}
