package it.valneno.nonet.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.FocusMode
import it.valneno.nonet.modes.ModeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Apps tab: the presets with their app count, the active one marked. Tapping a preset makes it
 * active; each one can be edited or deleted. Nothing changes while focus is on.
 */
@Composable
fun AppPickerScreen(
    focusSessionManager: FocusSessionManager,
    onCreatePreset: () -> Unit,
    onEditPreset: (modeId: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { ModeStore(context) }
    val modes by store.modesFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val activeModeId by store.activeModeIdFlow.collectAsStateWithLifecycle(initialValue = "")
    val focusOn by focusSessionManager.focusOnFlow().collectAsStateWithLifecycle(initialValue = false)
    var pendingDelete by remember { mutableStateOf<FocusMode?>(null) }

    NonetScrollPage(spacing = 16.dp) {
        Text(
            text = stringResource(R.string.apps_screen_title),
            color = Color.Black,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Medium),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        if (focusOn) FocusActiveBanner()

        if (modes.isEmpty()) {
            NonetShadowCard {
                Text(stringResource(R.string.apps_no_preset_title), color = Color.Black,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                Text(stringResource(R.string.apps_no_preset_body), color = NonetMuted)
            }
        }
        modes.forEach { mode ->
            val active = mode.id == activeModeId
            NonetShadowCard(
                modifier = Modifier.clickable(enabled = !focusOn) {
                    scope.launch { applyModeSelection(store, mode, focusOn, focusSessionManager) }
                },
                containerColor = if (active) NonetSoftGreen else Color.White,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(mode.name, color = Color.Black,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                        Text(stringResource(R.string.preset_apps_count, mode.blockedPackages.size), color = NonetMuted)
                        if (active) NonetBadge(stringResource(R.string.preset_badge_active))
                    }
                    IconButton(onClick = { onEditPreset(mode.id) }, enabled = !focusOn) {
                        Icon(Icons.Outlined.Edit, contentDescription = stringResource(R.string.preset_editor_title_edit))
                    }
                    IconButton(onClick = { pendingDelete = mode }, enabled = !focusOn) {
                        Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.delete))
                    }
                }
            }
        }
        NonetPrimaryButton(
            text = stringResource(R.string.apps_create_preset_btn),
            onClick = { if (!focusOn) onCreatePreset() },
        )
    }

    pendingDelete?.let { mode ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(mode.name) },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    DeletePresetAction(scope, store, mode, activeModeId, context, focusOn, focusSessionManager)()
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** The delete action of the Apps tab: deletes [mode] and re-arms the alarms off the UI. */
internal fun launchDeletePreset(
    scope: CoroutineScope,
    store: ModeStore,
    mode: FocusMode,
    activeModeId: String?,
    context: Context,
    focusOn: Boolean,
    manager: FocusSessionManager,
): Job = scope.launch {
    deleteModeAndReschedule(store, mode, activeModeId.orEmpty(), context, focusOn, manager)
}

/** The apps with a launcher entry, this app left out, sorted by label. */
internal fun loadLaunchableApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(intent, 0)
        .mapNotNull { it.activityInfo }
        .filter { it.packageName != context.packageName }
        .distinctBy { it.packageName }
        .map { info ->
            InstalledApp(
                label = info.applicationInfo.loadLabel(pm).toString(),
                packageName = info.packageName,
                icon = runCatching { info.applicationInfo.loadIcon(pm) }.getOrNull(),
            )
        }
        .sortedBy { it.label.lowercase() }
}
