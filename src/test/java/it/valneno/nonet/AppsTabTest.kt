package it.valneno.nonet

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.valneno.nonet.modes.ModeStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1800dp")
class AppsTabTest {
    @get:Rule val compose = nonetComposeRule()

    @Before
    fun setUp() {
        resetStores()
        completeSetupForTest()
        installLauncherApp("com.instagram.android", "Instagram")
        installLauncherApp("com.zhiliaoapp.musically", "TikTok")
        installLauncherApp("com.whatsapp", "WhatsApp")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun createPreset(name: String, vararg apps: String) {
        click("Crea preset")
        compose.awaitText("Nuovo preset")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(name)
        apps.forEach { click(it) }
        click("Salva preset")
        // Back on the Apps tab.
        compose.awaitText("Crea preset")
    }

    @Test
    fun presetIsCreatedEditedMadeActiveAndDeleted() {
        val store = ModeStore(appContext)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("APP")
            click("APP")
            compose.awaitText("Nessun preset")

            createPreset("Social", "Instagram", "TikTok")
            compose.awaitText("2 app")
            val social = runBlocking { store.getModes().single() }
            assertEquals(setOf("com.instagram.android", "com.zhiliaoapp.musically"), social.blockedPackages)
            // The first preset becomes the active one.
            assertEquals(social.id, runBlocking { store.getActiveModeId() })

            compose.onAllNodesWithContentDescription("Modifica preset").onFirst().performClick()
            compose.awaitText("TikTok")
            click("TikTok")
            click("Salva preset")
            compose.awaitText("1 app")

            createPreset("Chat", "WhatsApp")
            click("Chat")
            compose.awaitCondition { runBlocking { store.getActiveModeId() } != social.id }

            compose.onAllNodesWithContentDescription("Elimina").onFirst().performClick()
            click("Elimina")
            compose.awaitCondition { runBlocking { store.getModes() }.map { it.name } == listOf("Chat") }
        }
    }
}
