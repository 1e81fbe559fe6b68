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

/** Waits until [text] is on screen. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

/** Every text on screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
