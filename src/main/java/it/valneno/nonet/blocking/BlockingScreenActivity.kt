package it.valneno.nonet.blocking

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.valneno.nonet.MainActivity
import it.valneno.nonet.R
import it.valneno.nonet.ui.NonetCanvas
import it.valneno.nonet.ui.NonetMaxContentWidth
import it.valneno.nonet.ui.NonetPrimaryButton
import it.valneno.nonet.ui.NonetShadowCard
import it.valneno.nonet.ui.theme.NonetTheme

/**
 * Full-screen card shown over a blocked app during focus, or over the uninstall screen in strict
 * mode. Back and OK go to the home screen, never back to the blocked app.
 */
class BlockingScreenActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        onBackPressedDispatcher.addCallback(this) { goHome() }
        val strict = intent.getStringExtra(EXTRA_KIND) == KIND_STRICT
        val appLabel = intent.getStringExtra(EXTRA_PACKAGE)?.let { pkg ->
            runCatching { packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString() }
                .getOrDefault(pkg)
        }.orEmpty()
        setContent {
            NonetTheme {
                Box(
                    Modifier.fillMaxSize().background(NonetCanvas).systemBarsPadding().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        Modifier.widthIn(max = NonetMaxContentWidth).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        NonetShadowCard {
                            if (strict) {
                                Text(stringResource(R.string.block_strict_title), color = Color.Black,
                                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                                Text(stringResource(R.string.block_strict_body), color = Color.Black)
                            } else {
                                Text(appLabel, color = Color.Black,
                                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                                Text(stringResource(R.string.block_subtitle), color = Color.Black)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Outlined.Nfc, contentDescription = stringResource(R.string.block_nfc_cd),
                                        tint = Color.Black, modifier = Modifier.size(28.dp).padding(end = 8.dp))
                                    Text(stringResource(R.string.block_nfc_hint), color = Color.Black)
                                }
                            }
                        }
                        if (!strict) {
                            NonetPrimaryButton(text = stringResource(R.string.block_open_nonet), onClick = {
                                startActivity(Intent(this@BlockingScreenActivity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                finish()
                            })
                        }
                        NonetPrimaryButton(text = stringResource(R.string.block_ok), onClick = { goHome() },
                            containerColor = Color.White)
                    }
                }
            }
        }
    }

    private fun goHome() {
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        const val EXTRA_PACKAGE = "extra_blocked_package"
        const val EXTRA_KIND = "extra_kind"
        private const val KIND_BLOCKED = "blocked"
        private const val KIND_STRICT = "strict_uninstall"

        fun launchBlocked(context: Context, packageName: String) = launch(context, KIND_BLOCKED, packageName)

        fun launchStrictUninstall(context: Context) = launch(context, KIND_STRICT, null)

        private fun launch(context: Context, kind: String, packageName: String?) {
            context.startActivity(
                Intent(context, BlockingScreenActivity::class.java)
                    .putExtra(EXTRA_KIND, kind)
                    .putExtra(EXTRA_PACKAGE, packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION),
            )
        }
    }
}
