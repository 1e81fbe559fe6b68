/*
 * Builds the app's "more" settings screen as a single scrolling column of cards. It watches two
 * flows from FocusSessionManager: whether a tag id is paired (a non-blank id) and whether focus is
 * on. The pod card uses both to choose the NFC scan mode and which action row to show. A language
 * choice is kept in the "nonet_lang" SharedPreferences file, and picking one recreates the hosting
 * activity. The info and contact rows launch external intents inside runCatching, so a missing
 * handler app is swallowed rather than crashing. Every list card is drawn through SettingsListCard
 * and SettingsRow, which share one clickable row layout.
 */
package it.valneno.nonet.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.nfc.NfcScanActivity
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Used as the recipient of the mailto: URI in the e-mail row; the constant below is opened with
 * ACTION_VIEW by the WhatsApp row.
 */
private const val CONTACT_EMAIL    = "info@company.example"
private const val CONTACT_WHATSAPP = "https://wa.me/39XXXXXXXXXX"

@Composable
fun MoreScreen(
    focusSessionManager: FocusSessionManager,
    onOpenNotifications: () -> Unit,
    onOpenPermissions: () -> Unit,
    onOpenStory: () -> Unit = {},
) {
    // Every startActivity call adds FLAG_ACTIVITY_NEW_TASK because this context is not guaranteed
    // to be an Activity.
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    // Null when the context is not a ComponentActivity. A language change then still saves the
    // preference and updates state, but nothing is recreated.
    val activity = remember(context) { context as? ComponentActivity }

    // A blank tag id maps to false and any non-blank id maps to true. Until the first emission the
    // value is false, so the card briefly shows "not connected" and openNfc would choose pair
    // mode.
    val isPodPaired by focusSessionManager.pairedTagIdFlow()
        .map { it.isNotBlank() }
        .collectAsStateWithLifecycle(initialValue = false)

    // When true, PodCard hides the disconnect row, so a tag cannot be unpaired during focus.
    val focusOn by focusSessionManager.focusOnFlow()
        .collectAsStateWithLifecycle(initialValue = false)

    // Language state — persisted in SharedPreferences
    val prefs = remember { context.getSharedPreferences("nonet_lang", Context.MODE_PRIVATE) }
    // Read once per composition lifetime, defaulting to "it" if the key is absent or the stored
    // value is null. Later changes arrive only through onLangChange.
    val currentLang = remember { mutableStateOf(prefs.getString("lang", "it") ?: "it") }

    Box(
        Modifier
            .fillMaxSize()
            .background(NonetCanvas),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The status and navigation bar insets are applied before verticalScroll, so the scrolling
        // area stays inside the system bars. The padding after it insets the scrolled content
        // itself.
        Column(
            Modifier
                .widthIn(max = NonetMaxContentWidth)
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title — non-bold, centered
            Text(
                text  = stringResource(R.string.more_screen_title),
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Medium),
                color = Color.Black,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )

            NonetSectionLabel(stringResource(R.string.more_section_settings))
            // The mode is picked from the isPodPaired value of the latest recomposition. For
            // example, with a blank tag id it sends MODE_PAIR_TAG, and after pairing it sends
            // MODE_DEFAULT.
            val openNfc = {
                context.startActivity(
                    Intent(context, NfcScanActivity::class.java)
                        .putExtra(
                            NfcScanActivity.EXTRA_MODE,
                            if (isPodPaired) NfcScanActivity.MODE_DEFAULT
                            else NfcScanActivity.MODE_PAIR_TAG
                        )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            // Disconnecting runs pairTag("") in the composition's coroutine scope, which is
            // cancelled when the screen leaves composition. Once the flow emits a blank id,
            // isPodPaired turns false and the card swaps to the connect row.
            PodCard(
                isPodPaired  = isPodPaired,
                focusOn      = focusOn,
                onOpenNfc    = openNfc,
                onDisconnect = { scope.launch { focusSessionManager.pairTag("") } },
            )
            // The third row's title is a literal string, so it does not follow the language
            // setting the way the other titles do.
            SettingsListCard(
                rows = listOf(
                    SettingsRowData(stringResource(R.string.more_row_notifications), onClick = onOpenNotifications),
                    SettingsRowData(stringResource(R.string.more_row_permissions),   onClick = onOpenPermissions),
                    SettingsRowData("Programma Senza Speranza", onClick = onOpenStory),
                ),
            )
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            // The value is therefore readable before recreate() rebuilds the activity.
            LanguageCard(
                currentLang  = currentLang.value,
                onLangChange = { lang ->
                    prefs.edit().putString("lang", lang).apply()
                    currentLang.value = lang
                    activity?.recreate()
                },
            )

            NonetSectionLabel(stringResource(R.string.more_section_info))
            // The map row has an empty click handler. Its trailingBadge makes SettingsListCard
            // show a badge instead of the arrow.
            SettingsListCard(
                rows = listOf(
                    SettingsRowData(
                        title        = stringResource(R.string.more_row_map),
                        trailingBadge = stringResource(R.string.more_badge_coming_soon),
                        onClick      = {},
                    ),
                    SettingsRowData(
                        title   = stringResource(R.string.more_row_review),
                        onClick = {
                            val pkg = context.packageName
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=$pkg"),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }.recoverCatching {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=$pkg"),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        },
                    ),
                    SettingsRowData(
                        title   = stringResource(R.string.more_row_privacy),
                        onClick = {
                            runCatching {
                                // With no browser available, the exception is absorbed by
                                // runCatching and the tap does nothing.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://www.company.example/privacy-policy"),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        },
                    ),
                ),
            )

            NonetSectionLabel(stringResource(R.string.more_section_contact))
            SettingsListCard(
                rows = listOf(
                    SettingsRowData(
                        title   = stringResource(R.string.more_row_email),
                        onClick = {
                            runCatching {
                                // ACTION_SENDTO with a mailto: URI limits the chooser to e-mail
                                // apps.
                                context.startActivity(
                                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$CONTACT_EMAIL"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        },
                    ),
                    SettingsRowData(
                        title   = stringResource(R.string.more_row_whatsapp),
                        onClick = {
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(CONTACT_WHATSAPP))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        },
                    ),
                ),
            )

            // This spacer comes on top of the column's 20dp item spacing, so it adds 28dp below
            // the last card.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Renders a header row with a status badge, a divider, and then one state-dependent row. When not
 * paired, it shows a green connect row that opens NFC. When paired with focus off, it shows a red
 * disconnect row. When paired with focus on, no row follows the divider. Both the header and the
 * connect row call the same onOpenNfc.
 */
@Composable
private fun PodCard(
    isPodPaired: Boolean,
    focusOn: Boolean,
    onOpenNfc: () -> Unit,
    onDisconnect: () -> Unit,
) {
    NonetShadowCard(
        modifier = Modifier.fillMaxWidth(),
        padding  = PaddingValues(0.dp),
    ) {
        SettingsRow(title = stringResource(R.string.more_row_pod), onClick = onOpenNfc) {
            // The badge uses neon on black for "connected" and grey on grey otherwise.
            NonetBadge(
                text            = if (isPodPaired) stringResource(R.string.more_pod_connected)
                                  else stringResource(R.string.more_pod_not_connected),
                containerColor  = if (isPodPaired) NonetNeon else Color(0xFFE0E0E0),
                contentColor    = if (isPodPaired) Color.Black else Color(0xFF777777),
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE7E7E1)))
        if (!isPodPaired) {
            SettingsRow(
                title   = stringResource(R.string.more_row_pod_connect),
                color   = Color(0xFF1A7F37),
                onClick = onOpenNfc,
            ) { Text("›", color = Color.Black, fontSize = 18.sp) }
        } else if (!focusOn) {
            SettingsRow(
                title   = stringResource(R.string.more_row_pod_disconnect),
                color   = Color(0xFFCC2200),
                onClick = onDisconnect,
            ) { Text("›", color = Color.Black, fontSize = 18.sp) }
        }
    }
}

/**
 * The selected chip is found by comparing currentLang with the lowercase codes "it" and "en", so
 * any other stored value leaves both chips unselected. Tapping the chip that is already selected
 * still calls onLangChange, which rewrites the preference and recreates the activity.
 */
@Composable
private fun LanguageCard(
    currentLang: String,
    onLangChange: (String) -> Unit,
) {
    NonetShadowCard(
        modifier = Modifier.fillMaxWidth(),
        padding  = PaddingValues(0.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text     = stringResource(R.string.more_row_language),
                style    = MaterialTheme.typography.bodyLarge,
                color    = Color.Black,
                modifier = Modifier.weight(1f),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment     = Alignment.Top,
            ) {
                LangChip("IT", selected = currentLang == "it") { onLangChange("it") }
                LangChip("EN", selected = currentLang == "en") { onLangChange("en") }
            }
        }
    }
}

@Composable
private fun LangChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The modifier order matters here. Border and background are drawn first, clickable covers the
    // whole chip including its padding, and the padding then insets the label.
    Box(
        modifier = Modifier
            .border(2.dp, if (selected) Color.Black else Color(0xFFCCCCCC))
            .background(if (selected) Color.Black else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text  = label,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold),
            color = if (selected) Color.White else Color(0xFF999999),
        )
    }
}

/**
 * Draws each row with a trailing badge or an arrow and puts a 1dp divider between rows but not
 * after the last one. For example, three rows get dividers after index 0 and index 1. An empty
 * list gives an empty card.
 */
@Composable
private fun SettingsListCard(rows: List<SettingsRowData>) {
    NonetShadowCard(
        modifier = Modifier.fillMaxWidth(),
        padding  = PaddingValues(0.dp),
    ) {
        rows.forEachIndexed { index, row ->
            SettingsRow(title = row.title, onClick = row.onClick) {
                if (row.trailingBadge != null) {
                    NonetBadge(text = row.trailingBadge)
                } else {
                    Icon(
                        imageVector        = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                        contentDescription = null,
                        tint               = Color.Black,
                    )
                }
            }
            if (index != rows.lastIndex) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFFE7E7E1)),
                )
            }
        }
    }
}

/**
 * The title takes weight 1f, which pushes the trailing content to the end edge. Because clickable
 * comes before padding, the whole padded row is the touch target. The color only tints the title,
 * which defaults to black.
 */
@Composable
private fun SettingsRow(
    title: String,
    color: Color = Color.Black,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text     = title,
            style    = MaterialTheme.typography.bodyLarge,
            color    = color,
            modifier = Modifier.weight(1f),
        )
        trailing()
    }
}
