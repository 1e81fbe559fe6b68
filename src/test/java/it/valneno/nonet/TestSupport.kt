package it.valneno.nonet

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import it.valneno.nonet.modes.modesDataStore
import it.valneno.nonet.notify.notificationSettingsDataStore
import it.valneno.nonet.prefs.appDataStore
import it.valneno.nonet.program.data.programDataStore
import it.valneno.nonet.program.data.taskLogDataStore
import kotlinx.coroutines.runBlocking

/** The application context of the running Robolectric test. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The DataStores are process-wide singletons that outlive a Robolectric test: every test starts by
 * emptying them, so no state leaks from one test into the next.
 */
fun resetStores(context: Context = appContext) = runBlocking {
    @Suppress("UNCHECKED_CAST")
    val focusStore = Class.forName("it.valneno.nonet.focus.FocusPrefsKt")
        .getDeclaredMethod("getFocusDataStore", Context::class.java)
        .apply { isAccessible = true }
        .invoke(null, context) as DataStore<Preferences>
    listOf(
        focusStore,
        context.modesDataStore,
        context.appDataStore,
        context.programDataStore,
        context.taskLogDataStore,
        context.notificationSettingsDataStore,
    ).forEach { store -> store.edit { it.clear() } }
}

/**
 * Waits until [condition] holds, running the main looper meanwhile: the app's coroutines resume
 * there after DataStore and network calls, and compose's own waiting does not always run it.
 */
fun ComposeTestRule.awaitCondition(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        mainClock.advanceTimeByFrame()
        waitForIdle()
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/** Waits until [text] is on screen. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    awaitCondition(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Every text on screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Runs the main looper until [condition] holds: the app's coroutines hop between IO and main. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

/** Marks setup as done, so MainActivity opens on the main UI. */
fun completeSetupForTest() = runBlocking { it.valneno.nonet.prefs.AppPrefs(appContext).setSetupCompleted(true) }

/** Installs an app with a launcher entry on the Robolectric device. */
fun installLauncherApp(packageName: String, label: String) {
    val pm = org.robolectric.Shadows.shadowOf(appContext.packageManager)
    val appInfo = android.content.pm.ApplicationInfo().apply {
        this.packageName = packageName
        nonLocalizedLabel = label
    }
    pm.installPackage(android.content.pm.PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = appInfo
    })
    val component = android.content.ComponentName(packageName, "$packageName.MainActivity")
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(
        component,
        android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply {
            addCategory(android.content.Intent.CATEGORY_LAUNCHER)
        },
    )
}

/**
 * A compose rule whose effects run queued on the test thread, as they run on the main thread in
 * the app; the default unconfined one resumes them on DataStore's IO thread, where a screen that
 * saves and then navigates back would touch the back stack. Screens with a ticking clock keep the
 * default rule: queued, their endless tick never lets compose go idle.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun nonetComposeRule() = androidx.compose.ui.test.junit4.createEmptyComposeRule(
    kotlinx.coroutines.test.StandardTestDispatcher(),
)

/**
 * Lets the app's in-flight work finish before a test ends. DataStore runs an edit's transform in
 * the caller's context; an activity's or service's coroutine on the main thread left pending when
 * Robolectric resets the looper would hold that store's writer for every later test.
 */
fun settle(millis: Long = 600) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
