/*
 * Defines the app's shared look: a fixed colour palette, a maximum content width, and Compose
 * building blocks (card, primary button, section label, bottom tab bar, badge, active-focus banner
 * and icon frame) drawn as square boxes with hard black borders. Every composable except the
 * banner takes the caller's Modifier first and then adds its own modifiers, so the caller's size
 * and position settings wrap the styling. Only the card and the primary button draw a shadow, with
 * clipping turned off. Labels, badges and tab titles are uppercased with Locale.ROOT.
 * formatHourMinute is the only helper that is not a composable.
 */
package it.valneno.nonet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// ── Palette ─────────────────────────────────────────────────────────────────

val NonetCanvas     = Color(0xFFF5F5F5)
val NonetNeon       = Color(0xFFCCFF00)
val NonetPink       = Color(0xFFFF004C)
val NonetMagenta    = Color(0xFFFF00BF)
val NonetViolet     = Color(0xFFBF00FF)
val NonetDark       = Color(0xFF05021A)
val NonetSoftGreen  = Color(0xFFE9EBCF)
val NonetMuted      = Color(0xFF8E949B)

/** Max content width (dp). */
val NonetMaxContentWidth = 600.dp

// ── Composables ──────────────────────────────────────────────────────────────

@Composable
fun NonetShadowCard(
    modifier: Modifier = Modifier,
    containerColor: Color = Color.White,
    shadowColor: Color = Color.Black,
    padding: PaddingValues = PaddingValues(14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here: the shadow comes first with clip = false so it spreads past the
    // rectangle, and border and background come before padding so the padding sits inside the
    // black frame; children are spaced 8dp apart.
    Column(
        modifier = modifier
            .shadow(10.dp, RectangleShape, clip = false, ambientColor = shadowColor, spotColor = shadowColor)
            .fillMaxWidth()
            .border(2.dp, Color.Black)
            .background(containerColor)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
fun NonetPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = NonetNeon,
    contentColor: Color = Color.Black,
    shadowColor: Color = Color.Black,
) {
    // Because clickable comes before border, background and padding, the touch area and ripple
    // cover the whole framed box including its 16dp vertical padding, and fillMaxWidth stretches
    // the button to its parent's width.
    Box(
        modifier = modifier
            .shadow(10.dp, RectangleShape, clip = false, ambientColor = shadowColor, spotColor = shadowColor)
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .border(2.dp, Color.Black)
            .background(containerColor)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = contentColor,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
fun NonetSectionLabel(text: String, modifier: Modifier = Modifier) {
    // Uppercasing with Locale.ROOT gives the same result whatever the device language is, so the
    // label does not change with the locale.
    Text(
        text = text.uppercase(Locale.ROOT),
        modifier = modifier,
        color = Color(0xFF76816E),
        style = MaterialTheme.typography.labelMedium.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        ),
    )
}

@Composable
fun NonetBottomBar(
    tabs: List<NonetBottomTab>,
    currentRoute: String?,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // navigationBarsPadding is applied before background, so the white fill covers only the area
    // inside that inset and not the strip behind the system navigation bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .background(Color.White),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab gets an equal share of the row through weight(1f), and a tab counts as selected
        // only when currentRoute matches its route string exactly.
        tabs.forEach { tab ->
            val selected = currentRoute == tab.route
            // A selected tab switches its fill to NonetNeon and bolds its label, while the other
            // tabs stay white and semi-bold; tapping calls onNavigate with the tab's route even
            // when that tab is already selected.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(if (selected) NonetNeon else Color.White)
                    .clickable { onNavigate(tab.route) }
                    .padding(vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description because the label text under it names the
                // tab.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.Black,
                )
                Text(
                    text = tab.label.uppercase(Locale.ROOT),
                    color = Color.Black,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        letterSpacing = 0.6.sp,
                    ),
                )
            }
        }
    }
}

@Composable
fun NonetBadge(
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color = NonetNeon,
    contentColor: Color = Color.Black,
) {
    // The badge does not fill the available width, so its width follows the uppercased text plus
    // 12dp of padding on each side.
    Box(
        modifier = modifier
            .border(2.dp, Color.Black)
            .background(containerColor)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text.uppercase(Locale.ROOT),
            color = contentColor,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            ),
        )
    }
}

/**
 * Pads each value to at least two digits, so (9, 5) gives "09:05"; the inputs are not
 * range-checked, so 123 prints as "123".
 */
fun formatHourMinute(hour: Int, minute: Int): String =
    "%02d:%02d".format(hour, minute)

/** Compact banner shown when a focus session is currently running. */
@Composable
fun FocusActiveBanner() {
    // The banner takes no parameters and has no click handler, so it only shows its fixed text
    // across the full width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, Color.Black)
            .background(NonetNeon)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = "\u26a1 FOCUS ATTIVO \u2014 vai su HOME per fermarlo",
            color = Color.Black,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
fun NonetIconFrame(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 34.dp,
    background: Color = NonetSoftGreen,
    tint: Color = Color(0xFF93B43B),
) {
    // The icon is scaled to 52% of the frame size, so the default 34dp frame holds an icon of
    // about 17.7dp, and a 1dp black border is drawn around the background.
    Box(
        modifier = modifier
            .size(size)
            .border(1.dp, Color.Black)
            .background(background),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.52f),
            tint = tint,
        )
    }
}
