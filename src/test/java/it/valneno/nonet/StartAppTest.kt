/*
 * Runs the first-launch path. With every store emptied, the activity opens on its setup flow. The
 * test waits for the welcome heading, then reads the texts from the unmerged semantics tree. It
 * paints the window's decor view into a bitmap before it checks for the AVANTI button.
 */
package it.valneno.nonet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity in Robolectric as the launcher does, prints the texts on the
 * screen and writes target/start-screen.png. The README's start command runs this class.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launcherStartShowsTheSetupFlow() {
        // Emptied stores leave setup not marked done, so the setup flow appears.
        resetStores()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitText("Benvenuto in NONET")
            val texts = compose.screenTexts()
            println("NONET screen texts (backend: ${System.getProperty("nonet.api.baseUrl") ?: "default"}):")
            texts.forEach { println("  $it") }
            lateinit var shot: Bitmap
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The bitmap is sized from the laid-out decor view, and a zero width or height
                // would make createBitmap throw.
                shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(shot))
            }
            // The path is relative to the working directory, and the target folder has to exist or
            // the output stream cannot open.
            val file = File("target/start-screen.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
            assertTrue(texts.contains("AVANTI"))
        }
    }
}
