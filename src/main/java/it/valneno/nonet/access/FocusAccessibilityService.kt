package it.valneno.nonet.access

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import it.valneno.nonet.blocking.BlockingScreenActivity
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.overlay.OverlayShieldService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FocusAccessibilityService : AccessibilityService() {
    private var lastAttemptAtMillis: Long = 0L
    private var lastBlockedPackage: String? = null
    private var lastBlockScreenForPackage: String? = null
    private var lastBlockScreenAtMillis: Long = 0L
    private var lastRecentsCloseAtMillis: Long = 0L
    private var lastSettingsCloseAtMillis: Long = 0L
    private var lastHomeForPackage: String? = null
    private var lastSabotageSignature: String? = null
    private var lastSabotageCountAtMillis: Long = 0L
    private var lastSabotageBackAtMillis: Long = 0L
    private var lastStrictModeScreenAtMillis: Long = 0L
    private var sosResumeJob: Job? = null
    private var sosResumeAtMillis: Long = 0L
    private val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var focusSessionManager: FocusSessionManager
    private val selfLabel: String by lazy { applicationInfo.loadLabel(packageManager).toString() }
    private val homePackages: Set<String> by lazy { queryHomePackages() }

    override fun onServiceConnected() {
        super.onServiceConnected()
        focusSessionManager = FocusSessionManager(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        val eventType = event.eventType
        if (eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            return
        }

        // Windows-changed events may carry no package, so the active window root is asked instead.
        // The root is always recycled, and any failure yields null, which drops the event.
        val packageName: String = (event.packageName?.toString()
            ?.takeIf { it.isNotBlank() }
            ?: if (eventType == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
                runCatching {
                    val root = rootInActiveWindow
                    if (root != null) {
                        try {
                            root.packageName?.toString()?.takeIf { it.isNotBlank() }
                        } finally {
                            safeRecycle(root)
                        }
                    } else {
                        null
                    }
                }.getOrNull()
            } else {
                null
            })
            ?: return
        val className = event.className?.toString().orEmpty()
        // Only the app's own activities (class prefixed by the package) reset the dedupe state, so
        // the next blocked app relaunches the card at once. Other events from this package are
        // ignored without a reset.
        if (packageName == this.packageName) {
            if (className.startsWith(this.packageName + ".")) {
                OverlayShieldService.hideBlocking(this)
                lastBlockedPackage = null
                lastHomeForPackage = null
                lastBlockScreenForPackage = null
                lastBlockScreenAtMillis = 0L
            }
            return
        }

        val isRecents = isRecentsScreen(packageName, className)
        val eventText = event.text.mapNotNull { it?.toString() }
        val eventContentDescription = event.contentDescription?.toString()
        val eventHasUnblockLabel = eventText.any { it.contains(selfLabel, ignoreCase = true) } ||
            eventText.any { it.contains(this.packageName, ignoreCase = true) } ||
            eventContentDescription?.contains(selfLabel, ignoreCase = true) == true ||
            eventContentDescription?.contains(this.packageName, ignoreCase = true) == true

        // The window tree is searched only when the event itself did not match. Any failure counts
        // as no match.
        val hasUnblockLabel = eventHasUnblockLabel || runCatching {
            val root = rootInActiveWindow
            if (root == null) {
                false
            } else {
                try {
                    root.findAccessibilityNodeInfosByText(selfLabel).onEach(::safeRecycle).isNotEmpty() ||
                        root.findAccessibilityNodeInfosByText("NONET").onEach(::safeRecycle).isNotEmpty()
                } finally {
                    safeRecycle(root)
                }
            }
        }.getOrNull() ?: false

        val sabotage = sabotageSignature(
            packageName = packageName,
            className = className,
            eventText = eventText,
            eventContentDescription = eventContentDescription,
            hasUnblockLabel = hasUnblockLabel,
            selfLabel = selfLabel,
            selfPackageName = this.packageName,
            homePackages = homePackages
        )

        // Everything derived from the event is read before launching, because the event must not
        // be used after this callback returns.
        serviceScope.launch {
            val snapshot = focusSessionManager.snapshot()
            val now = System.currentTimeMillis()
            val strictModeEnabled = snapshot.strictModeEnabled

            // With focus off but strict mode on, processing continues, yet the recents, settings
            // and block-list steps all require focusOn, so only sabotage handling runs.
            if (!snapshot.focusOn) {
                OverlayShieldService.stop(this@FocusAccessibilityService)
                lastBlockedPackage = null
                lastHomeForPackage = null
                if (!strictModeEnabled) return@launch
            }

            // During SOS all blocking is suspended. A one-shot recheck is scheduled so a blocked
            // app left open is covered when SOS ends, even if no new event arrives.
            if (now < snapshot.sosUntilMillis) {
                OverlayShieldService.hideBlocking(this@FocusAccessibilityService)
                lastBlockedPackage = null
                lastHomeForPackage = null
                scheduleSosResume(snapshot.sosUntilMillis, now)
                return@launch
            }

            // The scheduled time has passed, so the marker is cleared and a later SOS can schedule
            // again.
            if (sosResumeAtMillis != 0L && now >= sosResumeAtMillis) {
                sosResumeJob?.cancel()
                sosResumeJob = null
                sosResumeAtMillis = 0L
            }

            if (isRecents && snapshot.focusOn) {
                // Repeated events within 150 ms are swallowed, but still return so no later step
                // runs for recents.
                if (now - lastRecentsCloseAtMillis > 150) {
                    OverlayShieldService.hideBlocking(this@FocusAccessibilityService)
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                    lastRecentsCloseAtMillis = now
                }
                return@launch
            }

            if (snapshot.focusOn && isSettingsPackage(packageName)) {
                if (now - lastSettingsCloseAtMillis > 250) {
                    OverlayShieldService.hideBlocking(this@FocusAccessibilityService)
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                    lastSettingsCloseAtMillis = now
                }
                return@launch
            }

            if (sabotage != null) {
                // Per-action throttles: the strict screen opens at most every 900 ms, a signature
                // is counted once per 2 s unless it changes, and navigation fires at most every
                // 350 ms. Strict mode goes Home; otherwise Back, falling back to Home when Back is
                // not performed. Processing continues below so a blocked app is still handled.
                if (strictModeEnabled && now - lastStrictModeScreenAtMillis > 900) {
                    BlockingScreenActivity.launchStrictUninstall(this@FocusAccessibilityService)
                    lastStrictModeScreenAtMillis = now
                }
                if (lastSabotageSignature != sabotage || now - lastSabotageCountAtMillis > 2_000) {
                    focusSessionManager.recordSabotageAttempt()
                    lastSabotageSignature = sabotage
                    lastSabotageCountAtMillis = now
                }
                if (now - lastSabotageBackAtMillis > 350) {
                    if (strictModeEnabled) {
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                    } else if (!performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)) {
                        performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                    }
                    lastSabotageBackAtMillis = now
                }
            }

            // Leaving for an unblocked app clears the card dedupe, so returning to a blocked app
            // relaunches it immediately.
            if (!snapshot.focusOn || !snapshot.blockedPackages.contains(packageName)) {
                if (lastBlockScreenForPackage != null) {
                    lastBlockScreenForPackage = null
                    lastBlockScreenAtMillis = 0L
                }
                return@launch
            }

            OverlayShieldService.hideBlocking(this@FocusAccessibilityService)

            // Force-show the full-screen Focus card for blocked apps.
            if (lastBlockScreenForPackage != packageName || now - lastBlockScreenAtMillis > 1000) {
                BlockingScreenActivity.launchBlocked(this@FocusAccessibilityService, packageName)
                lastBlockScreenForPackage = packageName
                lastBlockScreenAtMillis = now
            }

            // Attempts are counted on a separate 2 s window, so one visit that fires many events
            // counts once.
            if (lastBlockedPackage != packageName || now - lastAttemptAtMillis > 2_000) {
                focusSessionManager.recordBlockedAttempt()
                lastBlockedPackage = packageName
                lastAttemptAtMillis = now
            }
        }
    }

    override fun onInterrupt() {
        OverlayShieldService.hideBlocking(this)
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * This does nothing if SOS already ended or a recheck exists for the same end time. A new end
     * time replaces the old job. The 200 ms margin ensures the recheck wakes after the end:
     * sosUntil 10_000 with now 4_000 gives a delay of 6_200.
     */
    private fun scheduleSosResume(sosUntilMillis: Long, nowMillis: Long) {
        if (sosUntilMillis <= nowMillis) return
        if (sosResumeAtMillis == sosUntilMillis) return
        sosResumeJob?.cancel()
        sosResumeAtMillis = sosUntilMillis
        sosResumeJob = serviceScope.launch {
            delay((sosUntilMillis - nowMillis + 200L).coerceAtLeast(0L))
            // The snapshot is re-read because focus may have ended or SOS may have been extended
            // while waiting.
            val snapshot = focusSessionManager.snapshot()
            if (!snapshot.focusOn) return@launch
            val now = System.currentTimeMillis()
            if (now < snapshot.sosUntilMillis) return@launch

            val activePkg = rootInActiveWindow?.let { root -> root.packageName?.toString().also { safeRecycle(root) } } ?: return@launch
            if (snapshot.blockedPackages.contains(activePkg)) {
                BlockingScreenActivity.launchBlocked(this@FocusAccessibilityService, activePkg)
                lastBlockScreenForPackage = activePkg
                lastBlockScreenAtMillis = now
            }
        }
    }

    /**
     * Launchers answering the HOME intent are computed once, on first use.
     */
    private fun queryHomePackages(): Set<String> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            .mapNotNull { it.activityInfo?.packageName }
            .toSet()
    }
}

// Recycles a node, ignoring failures on already-recycled nodes.
private fun safeRecycle(node: AccessibilityNodeInfo?) {
    runCatching { node?.recycle() }
}

/**
 * Only SystemUI windows count as recents. The class name is compared in lowercase.
 */
private fun isRecentsScreen(packageName: String, className: String): Boolean {
    if (!packageName.startsWith("com.android.systemui")) return false
    val c = className.lowercase()
    return c.contains("recent") || c.contains("recentstask") || c.contains("overview")
}

/**
 * Any package ending in "settings" also matches.
 */
private fun isSettingsPackage(packageName: String): Boolean {
    return packageName == "com.android.settings" ||
        packageName == "com.google.android.settings" ||
        packageName == "com.samsung.android.settings" ||
        packageName.endsWith("settings")
}

/**
 * Returns "kind:package" or null. The first matching check wins, and the string serves as the
 * dedupe key for counting attempts.
 */
private fun sabotageSignature(
    packageName: String,
    className: String,
    eventText: List<String>,
    eventContentDescription: String?,
    hasUnblockLabel: Boolean,
    selfLabel: String,
    selfPackageName: String,
    homePackages: Set<String>
): String? {
    val pkgLower = packageName.lowercase()
    if (pkgLower.contains("packageinstaller") || pkgLower.contains("permissioncontroller")) {
        if (hasUnblockLabel) return "uninstall_dialog:$packageName"
    }

    if (packageName == "com.google.android.gms" ||
        packageName.startsWith("com.google.android.gms.") ||
        packageName == "com.google.android.gsf" ||
        packageName.startsWith("com.google.android.gsf.")
    ) {
        if (hasUnblockLabel) return "gms_uninstall:$packageName"
    }

    // Play Store: block only on uninstall ("Gestisci dispositivo e app") of NONET / self package.
    if (packageName == "com.android.vending") {
        val hasUninstall = eventText.any { it.equals("Uninstall", ignoreCase = true) } ||
            eventText.any { it.equals("Disinstalla", ignoreCase = true) } ||
            eventContentDescription?.equals("Uninstall", ignoreCase = true) == true ||
            eventContentDescription?.equals("Disinstalla", ignoreCase = true) == true

        val moreOptions = eventText.any { it.contains("opzioni aggiuntive", ignoreCase = true) } ||
            eventText.any { it.contains("more options", ignoreCase = true) } ||
            eventContentDescription?.contains("opzioni aggiuntive", ignoreCase = true) == true ||
            eventContentDescription?.contains("more options", ignoreCase = true) == true

        // An exact Uninstall text is needed, together with either the app label or a more-options
        // entry.
        if (hasUninstall && (hasUnblockLabel || moreOptions)) {
            return "vending_uninstall:$packageName"
        }
        return null
    }

    if (packageName == selfPackageName || packageName.contains("settings")) {
        if (hasUnblockLabel) return "unblock_ui:$packageName"
    }

    // Samsung Settings + sandbox apps: catch common uninstall/unblock entry points.
    if (packageName.contains("samsung") && packageName.contains("settings")) {
        val maybeMatch = hasUnblockLabel || eventText.any {
            it.equals("Disinstalla", ignoreCase = true) ||
            it.equals("Uninstall", ignoreCase = true) ||
            it.contains("disinstalla", ignoreCase = true) ||
            it.contains("uninstall", ignoreCase = true)
        }
        if (maybeMatch) return "samsung_settings_uninstall:$packageName"
    }

    // The bare "epm" substring matches any package name containing it.
    if (packageName.contains("epmservice") ||
        pkgLower.contains("com.omnissa.") ||
        pkgLower.contains("com.airwatch") ||
        pkgLower.contains("com.workspaceone") ||
        pkgLower.contains("com.vmware") ||
        pkgLower.contains("epm")
    ) {
        if (hasUnblockLabel) return "sandbox_unblock:$packageName"
        val maybeMatch = eventText.any {
            it.equals("Disinstalla", ignoreCase = true) ||
            it.equals("Uninstall", ignoreCase = true) ||
            it.contains("disinstalla", ignoreCase = true) ||
            it.contains("uninstall", ignoreCase = true)
        }
        if (maybeMatch) return "sandbox_uninstall:$packageName"
    }

    // Home screen / launchers: "Modifica"/"Edit" of NONET.
    if (homePackages.contains(packageName)) {
        val hasEdit = eventText.any { it.equals("Modifica", ignoreCase = true) } ||
            eventText.any { it.equals("Edit", ignoreCase = true) } ||
            eventText.any { it.contains("modifica", ignoreCase = true) } ||
            eventText.any { it.contains("edit", ignoreCase = true) } ||
            eventContentDescription?.contains("modifica", ignoreCase = true) == true ||
            eventContentDescription?.contains("edit", ignoreCase = true) == true

        // Both an edit wording and the app label are required.
        if (hasEdit && hasUnblockLabel) {
            return "home_edit_nonet:$packageName"
        }
    }

    return null
}
