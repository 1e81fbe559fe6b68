/*
 * Shows a centred emoji and two text lines on a full-screen white background, fading in from
 * invisible to opaque over 600 ms. A remembered flag starts false and one effect sets it true, and
 * the animated alpha that follows it is applied to the whole column.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LaunchSplashScreen() {
    // Starting false makes the first frame draw at alpha 0, so the animation has a change to run;
    // starting true would show the content at once with no fade.
    var visible by remember { mutableStateOf(false) }
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(600),
        label = "splash_fade",
    )

    // The Unit key runs this only once per entry into composition, so recompositions from the
    // animating alpha do not restart it.
    LaunchedEffect(Unit) {
        visible = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // Reading alpha inside the graphicsLayer lambda applies it at draw time, so each animation
        // frame changes opacity without recomposing the texts.
        Column(
            modifier = Modifier.graphicsLayer { this.alpha = alpha },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "🦕",
                fontSize = 72.sp,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "NONET",
                color = Color.Black,
                style = MaterialTheme.typography.displaySmall.copy(
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 4.sp,
                ),
            )
            Text(
                text = "FACTORY",
                color = Color(0xFF555555),
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 6.sp,
                ),
            )
        }
    }
}
