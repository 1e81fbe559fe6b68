package it.valneno.nonet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import it.valneno.nonet.ui.NonetCanvas
import it.valneno.nonet.ui.NonetNeon
import it.valneno.nonet.ui.NonetPink

/** The app's MaterialTheme: black on the light canvas, with the neon and pink accents. */
@Composable
fun NonetTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color.Black,
            onPrimary = Color.White,
            secondary = NonetNeon,
            onSecondary = Color.Black,
            error = NonetPink,
            background = NonetCanvas,
            surface = Color.White,
        ),
        content = content,
    )
}
