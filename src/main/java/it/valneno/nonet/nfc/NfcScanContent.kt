package it.valneno.nonet.nfc

import android.nfc.NfcAdapter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Nfc
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.valneno.nonet.R
import it.valneno.nonet.ui.NonetBadge
import it.valneno.nonet.ui.NonetDark
import it.valneno.nonet.ui.NonetMaxContentWidth
import it.valneno.nonet.ui.NonetNeon
import it.valneno.nonet.ui.NonetPrimaryButton

/**
 * The Pod scan screen: the prompt or the result of the last scan, and a close button. On a phone
 * without NFC it says so instead.
 */
@Composable
fun NfcScanContent(status: String, subStatus: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val hasNfc = remember { NfcAdapter.getDefaultAdapter(context) != null }
    Box(
        Modifier.fillMaxSize().background(NonetDark).systemBarsPadding().padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = NonetMaxContentWidth).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Outlined.Nfc, contentDescription = null, tint = NonetNeon, modifier = Modifier.size(72.dp))
            if (!hasNfc) {
                NonetBadge(stringResource(R.string.nfc_hw_badge))
                Text(stringResource(R.string.nfc_hw_title), color = Color.White,
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
                Text(stringResource(R.string.nfc_hw_body), color = Color.White, textAlign = TextAlign.Center)
                NonetPrimaryButton(text = stringResource(R.string.nfc_hw_close), onClick = onClose)
                return@Column
            }
            Text(status, color = Color.White, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
            if (subStatus.isNotBlank()) {
                Text(subStatus, color = Color.White, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium)
            }
            NonetPrimaryButton(text = stringResource(R.string.nfc_close), onClick = onClose)
        }
    }
}
