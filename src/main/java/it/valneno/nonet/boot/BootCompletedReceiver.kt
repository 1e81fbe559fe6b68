package it.valneno.nonet.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.notify.EngagementNotificationScheduler
import it.valneno.nonet.overlay.OverlayShieldService
import it.valneno.nonet.widget.NonetStatusWidgetUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Restores app state after the device finishes booting.
 *
 * Refreshes the status widget, re-arms the mode and engagement notification
 * schedules, and re-engages the overlay shield (hiding the launcher icon)
 * when focus is on; otherwise the launcher icon is enabled again.
 */
internal class BootCompletedReceiver : BroadcastReceiver() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        // Null intents and other actions are ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        // BroadcastReceiver callbacks must finish synchronously *or* via
        // goAsync. We need a suspending snapshot read, so detach.
        val pending = goAsync()
        scope.launch {
            // Any failure is swallowed so finish is still reached, but a throw skips the remaining
            // steps.
            runCatching {
                val appContext = context.applicationContext!!
                val snapshot = FocusSessionManager(appContext).snapshot()
                NonetStatusWidgetUpdater.requestUpdate(appContext)
                ModeScheduler.rescheduleAll(appContext)
                // Re-arm the engagement notifications lost on reboot.
                EngagementNotificationScheduler.rescheduleAll(appContext)
                if (snapshot.focusOn) {
                    OverlayShieldService.init(appContext)
                    setLauncherIconEnabled(appContext, false)
                } else {
                    setLauncherIconEnabled(appContext, true)
                }
            }
            // Outside runCatching so the async broadcast is always finished, even when a step
            // throws; without it the broadcast stays pending until the system times it out.
            pending.finish()
        }
    }

    private fun setLauncherIconEnabled(
        appContext: Context,
        enabled: Boolean,
    ) {
        val pm = appContext.packageManager
        val component =
            android.content.ComponentName(
                appContext,
                "${appContext.packageName}.LauncherAlias",
            )
        val newState =
            if (enabled) {
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
        // A failed icon toggle is ignored rather than failing the boot restore.
        runCatching {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(
                component,
                newState,
                android.content.pm.PackageManager.DONT_KILL_APP,
            )
        }
    }
}
