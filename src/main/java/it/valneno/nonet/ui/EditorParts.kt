package it.valneno.nonet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.valneno.nonet.R

/** A scrolling page on the canvas, its width capped and clear of the system bars. */
@Composable
fun NonetScrollPage(spacing: Dp, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(NonetCanvas), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = NonetMaxContentWidth)
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}

/** Back arrow and title of the editor and settings screens. */
@Composable
fun EditorTopBar(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.back), tint = Color.Black)
        }
        Text(title, color = Color.Black, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
    }
}

/** The Program tab with no preset yet. */
@Composable
fun NonetEmptyPlaceholder() {
    Text(stringResource(R.string.program_no_preset_title), color = Color.Black,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
    Text(stringResource(R.string.program_no_preset_body), color = NonetMuted)
}

/** The active preset has no schedule yet. */
@Composable
fun NonetNoSchedulesPlaceholder() {
    Text(stringResource(R.string.program_no_schedule_title), color = Color.Black,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
    Text(stringResource(R.string.program_no_schedule_body), color = NonetMuted)
}
