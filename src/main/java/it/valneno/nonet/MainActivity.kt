package it.valneno.nonet

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.valneno.nonet.modes.ModeScheduler
import it.valneno.nonet.notify.EngagementNotificationScheduler
import it.valneno.nonet.ui.AppRoot
import it.valneno.nonet.ui.theme.NonetTheme
import java.util.Locale

/**
 * The launcher activity (behind `.LauncherAlias`). It applies the language chosen in More, arms
 * the mode alarms and the reminders, and hands a magic-link token from its intent to [AppRoot].
 */
class MainActivity : ComponentActivity() {

    private var magicToken by mutableStateOf<String?>(null)

    override fun attachBaseContext(newBase: Context) {
        // The language saved by More ("it" or "en"); recreate() makes a new choice take effect.
        val lang = newBase.getSharedPreferences("nonet_lang", Context.MODE_PRIVATE).getString("lang", "it") ?: "it"
        val config = Configuration(newBase.resources.configuration).apply { setLocale(Locale(lang)) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        magicToken = magicTokenOf(intent)
        ModeScheduler.rescheduleAll(this)
        EngagementNotificationScheduler.rescheduleAll(this)
        setContent {
            NonetTheme {
                AppRoot(
                    pendingMagicToken = magicToken,
                    onMagicTokenConsumed = { magicToken = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        magicTokenOf(intent)?.let { magicToken = it }
    }

    companion object {
        /** The token of a mailed magic link, `nonet://magic-link?token=...`, or null. */
        fun magicTokenOf(intent: Intent?): String? {
            val data = intent?.data ?: return null
            if (data.scheme != "nonet" || data.host != "magic-link") return null
            return data.getQueryParameter("token")?.takeIf { it.isNotBlank() }
        }
    }
}
