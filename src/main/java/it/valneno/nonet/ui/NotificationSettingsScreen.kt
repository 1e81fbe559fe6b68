/*
 * Builds the notification settings screen. One card shows whether the app may post notifications
 * and offers either the system permission dialog or the app's notification settings page. Three
 * cards switch reminders at the fixed hours 9, 15 and 17. The permission flag is local Compose
 * state, refreshed on resume and by the dialog result, while the reminder switches take their
 * checked state from the store's flow of enabled hours. Each toggle writes that hour to the store
 * and then calls rescheduleAll, so the schedules are rebuilt from the stored set.
 */
package it.valneno.nonet.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.R
import it.valneno.nonet.notify.EngagementNotificationScheduler
import it.valneno.nonet.notify.NotificationSettingsStore
import it.valneno.nonet.util.Permissions
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * onBack is only handed to EditorTopBar, and the screen does no navigation itself.
 */
@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one store for the composition, so recompositions don't build a new one each
    // time.
    val store = remember { NotificationSettingsStore(context) }
    // Until the flow's first emission the set is empty, so all three switches draw unchecked for
    // that moment; collection also pauses while the lifecycle is below STARTED.
    val enabledHours by store.enabledHoursFlow.collectAsStateWithLifecycle(initialValue = emptySet())

    // Read from the context when the screen is first shown and again on each resume, so it shows
    // the grant after the system settings page too.
    var notificationsGranted by remember { mutableStateOf(Permissions.hasPostNotificationsPermission(context)) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { notificationsGranted = Permissions.hasPostNotificationsPermission(context) }

    // The system dialog's answer is the new grant.
    val notificationsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> notificationsGranted = granted }

    // The Box paints the canvas colour over the whole screen and pins the content column to the
    // top centre.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NonetCanvas),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Fills the width up to NonetMaxContentWidth, and the Box centres it on wider screens. The
        // padding comes after verticalScroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .widthIn(max = NonetMaxContentWidth)
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            EditorTopBar(title = stringResource(R.string.notif_settings_title), onBack = onBack)

            NonetSectionLabel(stringResource(R.string.notif_settings_section_permission))
            NonetShadowCard(Modifier.fillMaxWidth()) {
                // The text and the button below both switch on notificationsGranted, so after a
                // grant or a resume the card redraws with the granted wording.
                Text(
                    text = if (notificationsGranted) {
                        stringResource(R.string.notif_settings_granted_desc)
                    } else {
                        stringResource(R.string.notif_settings_not_granted_desc)
                    },
                    color = Color.Black,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // When granted, the button is black with white text and leads to the settings
                // page; when not granted, it is neon with black text and asks for the grant.
                NonetPrimaryButton(
                    text = if (notificationsGranted) {
                        stringResource(R.string.notif_settings_action_manage)
                    } else {
                        stringResource(R.string.notif_settings_action_enable)
                    },
                    onClick = {
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13 on.
                        if (!notificationsGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The answer comes back through the launcher callback above; a denial
                            // stores false, so the button keeps offering the grant.
                            notificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            // Managing, or enabling below Android 13, happens in the app's
                            // notification settings.
                            runCatching {
                                // runCatching drops any exception from startActivity, for example
                                // when no activity handles the intent, so the tap then does
                                // nothing instead of crashing the screen.
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    containerColor = if (notificationsGranted) Color.Black else NonetNeon,
                    contentColor = if (notificationsGranted) Color.White else Color.Black,
                )
            }

            NonetSectionLabel(stringResource(R.string.notif_settings_section_reminders))

            // The hour appears three times in each card: as hour for the label, in the enabled
            // check and in setHourEnabled. Changing a slot means changing all three, or the switch
            // will show one hour and store another.
            ReminderSlotCard(
                label = stringResource(R.string.notif_slot_morning_label),
                description = stringResource(R.string.notif_slot_morning_desc),
                hour = 9,
                enabled = 9 in enabledHours,
                onToggle = { enabled ->
                    scope.launch(NonCancellable) {
                        // The write finishes before the reschedule starts, because both run in
                        // order inside one coroutine. NonCancellable lets both finish even when
                        // the screen is left and its composition scope is cancelled.
                        store.setHourEnabled(9, enabled)
                        EngagementNotificationScheduler.rescheduleAll(context)
                    }
                },
            )

            // Same flow as the morning card for hour 15: write it to the store, then reschedule,
            // with both steps kept alive by NonCancellable.
            ReminderSlotCard(
                label = stringResource(R.string.notif_slot_midday_label),
                description = stringResource(R.string.notif_slot_midday_desc),
                hour = 15,
                enabled = 15 in enabledHours,
                onToggle = { enabled ->
                    scope.launch(NonCancellable) {
                        store.setHourEnabled(15, enabled)
                        EngagementNotificationScheduler.rescheduleAll(context)
                    }
                },
            )

            // Same flow for hour 17; the store key, the checked state and the shown time all use
            // this one number.
            ReminderSlotCard(
                label = stringResource(R.string.notif_slot_evening_label),
                description = stringResource(R.string.notif_slot_evening_desc),
                hour = 17,
                enabled = 17 in enabledHours,
                onToggle = { enabled ->
                    scope.launch(NonCancellable) {
                        store.setHourEnabled(17, enabled)
                        EngagementNotificationScheduler.rescheduleAll(context)
                    }
                },
            )
        }
    }
}

/**
 * Draws one reminder slot and holds no state of its own. The switch shows only what enabled says,
 * and onToggle gets the requested value. For example, tapping an unchecked switch sends true, and
 * the switch turns on only once the store's flow emits a set that contains the hour.
 */
@Composable
private fun ReminderSlotCard(
    label: String,
    description: String,
    hour: Int,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    NonetShadowCard(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label and description all the width left over, which keeps the
            // time and its 8.dp gap pushed to the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = Color.Black,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = description,
                    color = NonetMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Minutes are always passed as 0, because every slot starts on a whole hour.
            Text(
                text = formatHourMinute(hour, 0),
                color = Color.Black,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
        // The switch is the only control on the card; its colours differ only in the track, pink
        // when on and light grey when off, with a white thumb and black border in both states.
        Switch(
            checked = enabled,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = NonetPink,
                checkedBorderColor = Color.Black,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color(0xFFE8EBEF),
                uncheckedBorderColor = Color.Black,
            ),
        )
    }
}
