/*
 * Handles the start and stop mode broadcasts by running ModeScheduler.reconcileNow on a background
 * IO coroutine; every other action is ignored.
 */
package it.valneno.nonet.modes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ScheduledModeReceiver : BroadcastReceiver() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            ModeScheduler.ACTION_START_MODE, ModeScheduler.ACTION_STOP_MODE -> {
                // goAsync keeps the broadcast alive after onReceive returns, and runCatching makes
                // sure finish is still called if reconciliation throws.
                val pending = goAsync()
                scope.launch {
                    runCatching { ModeScheduler.reconcileNow(context.applicationContext) }
                    pending.finish()
                }
            }
        }
    }
}
