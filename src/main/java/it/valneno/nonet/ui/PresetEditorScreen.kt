package it.valneno.nonet.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.modes.ModeStore
import kotlinx.coroutines.launch

/** Creates a preset ([modeId] null) or edits one: its name and the launchable apps it blocks. */
@Composable
fun PresetEditorScreen(
    focusSessionManager: FocusSessionManager,
    modeId: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { ModeStore(context) }
    val modes by store.modesFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val activeModeId by store.activeModeIdFlow.collectAsStateWithLifecycle(initialValue = "")
    val focusOn by focusSessionManager.focusOnFlow().collectAsStateWithLifecycle(initialValue = false)
    val editingMode = modes.firstOrNull { it.id == modeId }

    // Re-created once the edited mode arrives from the store, so its values fill the form.
    val presetName = remember(editingMode?.id) { mutableStateOf(editingMode?.name ?: "") }
    val selectedPackages = remember(editingMode?.id) { mutableStateOf(editingMode?.blockedPackages ?: emptySet()) }
    val apps = remember { loadPickerApps(context) }
    var query by remember { mutableStateOf("") }
    val shown = apps.filter { query.isBlank() || it.label.contains(query.trim(), ignoreCase = true) }

    NonetScrollPage(spacing = 14.dp) {
        EditorTopBar(
            title = stringResource(if (modeId == null) R.string.preset_editor_title_create else R.string.preset_editor_title_edit),
            onBack = onBack,
        )
        NonetSectionLabel(stringResource(R.string.preset_editor_name_label))
        OutlinedTextField(
            value = presetName.value,
            onValueChange = { presetName.value = it },
            placeholder = { Text(stringResource(R.string.preset_editor_name_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        NonetSectionLabel(stringResource(R.string.preset_editor_apps_label))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text(stringResource(R.string.preset_editor_search_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        NonetShadowCard {
            val allSelected = shown.isNotEmpty() && shown.all { it.packageName in selectedPackages.value }
            AppCheckRow(stringResource(R.string.preset_editor_select_all), allSelected) {
                val packages = shown.map { it.packageName }
                selectedPackages.value =
                    if (allSelected) selectedPackages.value - packages.toSet() else selectedPackages.value + packages
            }
            shown.forEach { app ->
                val checked = app.packageName in selectedPackages.value
                AppCheckRow(app.label, checked) {
                    selectedPackages.value =
                        if (checked) selectedPackages.value - app.packageName else selectedPackages.value + app.packageName
                }
            }
        }
        NonetPrimaryButton(
            text = stringResource(R.string.preset_editor_save_btn),
            onClick = {
                scope.launch {
                    savePreset(editingMode, store, activeModeId, focusOn, focusSessionManager, context, onBack,
                        presetName, selectedPackages)
                }
            },
        )
    }
}

@Composable
private fun AppCheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
        Text(label, color = Color.Black)
    }
}
