/*
 * Removes notifications posted by blocked packages while focus is on and no SOS window is running.
 * onCreate starts one coroutine that combines three FocusSessionManager flows and copies each
 * emitted value into volatile fields. onNotificationPosted reads those cached fields directly, so
 * it never waits on the flows. onDestroy cancels the scope, which stops the collection.
 */
package it.valneno.nonet.notify

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import it.valneno.nonet.focus.FocusSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class FocusNotificationListenerService : NotificationListenerService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private lateinit var focusSessionManager: FocusSessionManager

    @Volatile
    private var focusOn: Boolean = false

    @Volatile
    private var blockedPackages: Set<String> = emptySet()

    @Volatile
    private var sosUntilMillis: Long = 0L

    override fun onCreate() {
        super.onCreate()

        focusSessionManager = FocusSessionManager(this)

        // Until the combined flow first emits, focusOn stays false, so nothing is removed right
        // after creation.
        scope.launch {
            combine(
                focusSessionManager.focusOnFlow(),
                focusSessionManager.blockedPackagesFlow(),
                focusSessionManager.sosUntilMillisFlow()
            ) { on, packages, sos ->
                Triple(on, packages, sos)
            }.collect { (on, packages, sos) ->
                focusOn = on
                blockedPackages = packages
                sosUntilMillis = sos
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        val pkg = sbn.packageName ?: return

        // SOS override
        if (System.currentTimeMillis() < sosUntilMillis) return

        if (!focusOn) return
        if (pkg !in blockedPackages) return

        // Rimozione "best effort"
        runCatching {
            // Any exception from cancelNotification is swallowed, so one failed removal cannot
            // break the callback.
            cancelNotification(sbn.key)
        }
    }
}
