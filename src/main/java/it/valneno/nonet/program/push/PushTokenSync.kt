package it.valneno.nonet.program.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import it.valneno.nonet.BuildConfig
import it.valneno.nonet.program.data.ProgramPrefs
import it.valneno.nonet.program.net.NonetApi
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Registers this device's push token with the backend once the program is activated. */
object PushTokenSync {

    /**
     * Does nothing without a stored JWT or without a token. Runs off the main thread; the returned
     * job lets a caller wait for it.
     */
    fun uploadIfPossible(context: Context): Job {
        val appContext = context.applicationContext
        return CoroutineScope(Dispatchers.IO).launch {
            val jwt = ProgramPrefs(appContext).jwt() ?: return@launch
            val token = runCatching { FirebaseMessaging.getInstance().fetchToken() }.getOrNull()
            if (token.isNullOrBlank()) return@launch
            NonetApi(appContext).registerPushToken(
                token,
                TimeZone.getDefault().id,
                Locale.getDefault().toLanguageTag(),
                BuildConfig.VERSION_NAME,
                jwt,
            )
        }
    }
}
