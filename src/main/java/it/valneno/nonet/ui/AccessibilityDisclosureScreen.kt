/*
 * Builds a full-screen, scrollable consent page that explains the accessibility permission and
 * passes the user's choice back to the caller. The screen keeps no state of its own. Tapping the
 * accept button calls onAccept, tapping the outlined decline box calls onDecline, and the caller
 * decides what happens next. Between the headings and the buttons sit four cards whose text comes
 * from string resources, plus a link that opens the privacy policy in whichever app handles web
 * addresses. A small private helper lays out an icon beside a line of text.
 */
package it.valneno.nonet.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.valneno.nonet.R

/**
 * Read only inside the privacy link's click handler, where it is parsed into a Uri for an
 * ACTION_VIEW intent.
 */
private const val PRIVACY_POLICY_URL = "https://www.app-vendor.example/privacy-policy"

/**
 * In-app accessibility prominent disclosure with explicit accept / decline choices.
 */
@Composable
fun AccessibilityDisclosureScreen(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Read here during composition because the click lambda below is not composable and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    // The Box fills the screen and paints the canvas color edge to edge. TopCenter keeps the
    // width-capped column centered horizontally on wide displays.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NonetCanvas),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Modifier order matters here. widthIn caps the column at NonetMaxContentWidth before
        // fillMaxWidth stretches it. The system bar insets are applied outside the scroll, so
        // content never slides under the bars. The 20/24 dp padding comes after verticalScroll, so
        // it scrolls along with the content. spacedBy(20.dp) puts a gap between every child,
        // Spacers included.
        Column(
            modifier = Modifier
                .widthIn(max = NonetMaxContentWidth)
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
        // A literal rather than a string resource, so the brand heading reads the same in every
        // locale.
        Text(
            text = "NONET",
            color = Color.Black,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 2.sp,
            ),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.disclosure_title),
            color = Color.Black,
            style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.Bold,
                lineHeight = 30.sp,
            ),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )

        // 1 — What accessibility is and why NoNet requests it. Neutral.
        NonetShadowCard(modifier = Modifier.fillMaxWidth()) {
            // Two heading-and-body pairs share this card: the extra-bold labelSmall lines act as
            // section titles and the bodyMedium lines carry the text.
            Text(
                text = stringResource(R.string.disclosure_what_is_title),
                color = Color.Black,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
            )
            Text(
                text = stringResource(R.string.disclosure_what_is_body),
                color = Color.Black,
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            )
            Text(
                text = stringResource(R.string.disclosure_what_is_points),
                color = Color.Black,
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            )
            Text(
                text = stringResource(R.string.disclosure_why_title),
                color = Color.Black,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
            )
            Text(
                text = stringResource(R.string.disclosure_why_body),
                color = Color.Black,
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            )
        }

        // 2 — What it does ("Cosa fa"). Light green card.
        NonetShadowCard(
            modifier = Modifier.fillMaxWidth(),
            containerColor = Color(0xFFEEFFD0),
        ) {
            Text(
                text = stringResource(R.string.disclosure_does_title),
                color = Color.Black,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
            )
            Text(
                text = stringResource(R.string.disclosure_does_body),
                color = Color.Black,
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            )
        }

        // 3 — What it does NOT do ("Cosa non fa"). Light red card.
        NonetShadowCard(
            modifier = Modifier.fillMaxWidth(),
            containerColor = Color(0xFFFFF0F0),
        ) {
            Text(
                text = stringResource(R.string.disclosure_doesnt_title),
                color = Color.Black,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
            )
            // Uses the smaller body style with a 17 sp line height, unlike the 20 sp body text in
            // the other cards.
            Text(
                text = stringResource(R.string.disclosure_doesnt_body),
                color = Color.Black,
                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 17.sp),
            )
        }

        // 4 — Privacy reassurance with a link to the privacy policy. Neutral.
        NonetShadowCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.disclosure_privacy_title),
                color = Color.Black,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                text = stringResource(R.string.disclosure_privacy_body),
                color = Color.Black,
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Privacy policy link — tapping opens the privacy policy page; failures are ignored.
            val privacyLink = stringResource(R.string.disclosure_privacy_link)
            // Only the link text itself is clickable, not the rest of the privacy card.
            Text(
                text = privacyLink,
                color = Color.Black,
                textDecoration = TextDecoration.Underline,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                modifier = Modifier.clickable {
                    // Any exception from startActivity is caught by runCatching and dropped, for
                    // example when no installed app can handle the ACTION_VIEW intent. The tap
                    // then simply does nothing.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL))
                        )
                    }
                },
            )
        }

        // 5 — Explicit consent buttons.
        Spacer(modifier = Modifier.height(8.dp))
        // The column's 20 dp spacing applies on both sides of the 8 dp Spacer above. That places
        // the accept button 20 + 8 + 20 = 48 dp below the privacy card. Accept comes first and
        // uses the primary button with the neon fill, while decline below is drawn by hand as an
        // outlined box.
        NonetPrimaryButton(
            text = stringResource(R.string.disclosure_accept),
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth(),
            containerColor = NonetNeon,
            contentColor = Color.Black,
        )
        // The border is drawn before clickable and padding, so the 2 dp outline and the touch
        // target both cover the whole box. The 16 dp vertical padding sits inside the outline
        // around the label.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(2.dp, Color.Black)
                .clickable(onClick = onDecline)
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.disclosure_decline),
                color = Color.Black,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // Drawn in NonetMuted, the only text on this screen not set in black.
        Text(
            text = stringResource(R.string.disclosure_footer),
            color = NonetMuted,
            style = MaterialTheme.typography.bodySmall.copy(lineHeight = 17.sp),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
            // Trailing space after the footer. Together with the 20 dp spacing before it and the
            // column's 24 dp bottom padding, the footer ends 20 + 8 + 24 = 52 dp above the
            // navigation bar inset when scrolled to the end.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * Lays out a decorative icon to the left of a text line, top-aligned with a 10 dp gap. The null
 * contentDescription keeps screen readers from announcing the icon.
 */
@Composable
private fun DisclosureRow(
    imageVector: ImageVector,
    text: String,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // size(18.dp) comes before padding, so the 2 dp top padding is taken from inside the 18 dp
        // box rather than growing the slot. This nudges the glyph down toward the first line of
        // text.
        Icon(
            imageVector = imageVector,
            contentDescription = null,
            tint = Color.Black,
            modifier = Modifier
                .size(18.dp)
                .padding(top = 2.dp),
        )
        Text(
            text = text,
            color = Color.Black,
            style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
        )
    }
}
