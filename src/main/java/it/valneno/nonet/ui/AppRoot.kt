package it.valneno.nonet.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionRecord
import it.valneno.nonet.prefs.AppPrefs
import it.valneno.nonet.ui.setup.SetupFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun AppRoot(
    pendingMagicToken: String? = null,
    onMagicTokenConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered so one manager is shared by every screen for the life of this composition.
    val manager = remember { FocusSessionManager(context) }
    val navController = rememberNavController()

    val prefs = remember { AppPrefs(context) }
    // Reads false until the first emission, so it is trusted only once setupChecked is set.
    val setupCompleted by prefs.setupCompleted.collectAsStateWithLifecycle(initialValue = false)

    // Wait for the prefs' first emission (at most 1.5 s) before choosing what to
    // show. On timeout or failure the UI continues anyway.
    var setupChecked by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // The value is discarded: this only waits so setupCompleted holds a real emission rather
        // than its initial false, which would otherwise briefly show the setup flow. Errors and
        // the 1.5 s timeout both fall through to setupChecked = true.
        runCatching { withTimeoutOrNull(1500L) { prefs.setupCompleted.first() } }
        setupChecked = true
    }

    // Observe focus state for bottom bar hide.
    val focusOn by manager.focusOnFlow().collectAsStateWithLifecycle(initialValue = false)

    var completedSession by remember { mutableStateOf<SessionRecord?>(null) }
    // Keyed on the remembered manager, so this collector starts once; each new record replaces any
    // replay already shown.
    LaunchedEffect(manager) {
        manager.sessionCompletedFlow.collect { record -> completedSession = record }
    }

    // Show the launch screen until the prefs have been checked.
    if (!setupChecked) {
        LaunchSplashScreen()
        return
    }

    // Until setup is complete, render only the setup flow.
    if (!setupCompleted) {
        // No action needed: completing setup flips setupCompleted, which recomposes into the main
        // UI.
        SetupFlow(manager, onDone = { /* prefs flip surfaces the main UI on its own */ })
        return
    }

    // Full-screen session replay overlays everything (no bottom bar).
    if (completedSession != null) {
        // The delegated var cannot be smart-cast after the null check, hence the !! read.
        SessionReplayScreen(
            session = completedSession!!,
            onHome = { completedSession = null },
            onViewStats = {
                completedSession = null
                navController.navigate("stats") { launchSingleTop = true }
            },
        )
        return
    }

    // Bottom nav tab definitions.
    val destinations =
        listOf(
            NonetBottomTab("home", stringResource(R.string.tab_home), Icons.Outlined.Home),
            NonetBottomTab("apps", stringResource(R.string.tab_apps), Icons.Outlined.Apps),
            NonetBottomTab(
                "program",
                stringResource(R.string.tab_program),
                Icons.Outlined.CalendarMonth,
            ),
            NonetBottomTab("stats", stringResource(R.string.tab_stats), Icons.Outlined.BarChart),
            NonetBottomTab("more", stringResource(R.string.tab_more), Icons.Outlined.Settings),
        )

    // Must match the tab routes; any nested route hides the bar.
    val topLevelRoutes = setOf("home", "apps", "program", "stats", "more")
    val currentBackStackEntry by navController.currentBackStackEntryFlow
        .collectAsStateWithLifecycle(initialValue = null)
    // Null before the first entry exists, which hides the bottom bar.
    val currentRoute = currentBackStackEntry?.destination?.route

    Scaffold(
        bottomBar = {
            if (currentRoute in topLevelRoutes && !focusOn) {
                NonetBottomBar(
                    tabs = destinations,
                    currentRoute = currentRoute,
                    onNavigate = { route ->
                        navController.navigate(route) {
                            // Popping to the start destination with saved state gives each tab its
                            // own back stack, so switching tabs doesn't pile entries up.
                            popUpTo(navController.graph.findStartDestination().id) {
                                saveState = true
                            }
                            // Reselecting the current tab does not push a second copy.
                            launchSingleTop = true
                            // Brings back the state saved when that tab was last left.
                            restoreState = true
                        }
                    },
                )
            }
        },
    ) { inner ->
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.padding(inner),
        ) {
            composable("home") { AppRootHome(manager, navController).Content(this, it) }
            composable("apps") { AppRootAppPicker(manager, navController).Content(this, it) }
            composable("program") { ProgramScreenRoute(manager, navController).Content(this, it) }
            // The "stats" route must match the one used by onStats above.
            composable("stats") { StatsScreenRoute(manager).Content(this, it) }
            composable("more") { MoreScreenRoute(manager, navController).Content(this, it) }

            // Non-Net Program / magic-link routes.
            composable("nonet_program") { ProgramRootRoute(navController).Content(this, it) }
            composable("nonet_program/magic_link_request") {
                MagicLinkRequestRoute(navController).Content(this, it)
            }
            composable(
                "nonet_program/magic_link_consume/{token}",
                arguments = listOf(
                    navArgument("token") { type = NavType.StringType },
                ),
            ) {
                ProgramTokenRoute(navController).Content(this, it)
            }

            // Notifications + permissions routes.
            composable("notifications") { AppRootNotificationSettings(navController).Content(this, it) }
            composable("permissions") { AppRootPermissions(navController).Content(this, it) }

            // Editor screens; FocusSessionManager is passed in explicitly.
            composable("preset/create") { AppRootPresetEditor(manager, navController).Content(this, it) }
            composable(
                "preset/edit/{modeId}",
                arguments = listOf(navArgument("modeId") { type = NavType.StringType }),
            ) {
                // modeId is declared as a string argument; the route class reads it from the entry.
                AppRootPresetEditorWithMode(manager, navController).Content(this, it)
            }
            composable(
                "schedule/create/{modeId}",
                arguments = listOf(navArgument("modeId") { type = NavType.StringType }),
            ) {
                AppRootScheduleEditor(manager, navController).Content(this, it)
            }
            composable(
                "schedule/edit/{modeId}/{scheduleId}",
                arguments =
                    listOf(
                        navArgument("modeId") { type = NavType.StringType },
                        navArgument("scheduleId") { type = NavType.StringType },
                    ),
            ) {
                AppRootScheduleEditorWithSchedule(manager, navController).Content(this, it)
            }
        }
    }

    // Forward a pending magic-link token into the nav graph, then report it consumed. It waits for
    // the NavHost's first entry, so on a cold start the graph exists before navigate runs.
    val graphReady = currentRoute != null
    LaunchedEffect(pendingMagicToken, graphReady) {
        if (!pendingMagicToken.isNullOrEmpty() && graphReady) {
            // The hub goes first: the consume route pops back to it when it is done.
            navController.navigate("nonet_program") { launchSingleTop = true }
            // This route string must match the magic_link_consume pattern declared in the NavHost
            // above.
            navController.navigate(
                "nonet_program/magic_link_consume/{token}"
                    .replace("{token}", pendingMagicToken),
            )
            // Called only after navigate, and only for non-empty tokens, so the caller can clear
            // the token.
            onMagicTokenConsumed()
        }
    }
}
