/*
 * Shows weekly focus statistics from the session records held by the manager's store. StatsScreen
 * loads this week's, last week's and recent sessions into remembered state when it first runs, and
 * reloads them each time the manager's completion flow emits. On every recomposition it derives
 * totals, counts and the week-over-week difference from those lists. It lays them out as a black
 * header, a seven-day bar chart, four stat tiles and a recent-session list. Two flags, raised in
 * sequence by the loading effect, start the bar and tile animations, and formatMinutes turns every
 * minute count into a short hour and minute label.
 */
package it.valneno.nonet.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.valneno.nonet.R
import it.valneno.nonet.focus.FocusSessionManager
import it.valneno.nonet.focus.SessionRecord
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import kotlin.math.abs

/**
 * The screen only reads state and never writes sessions. Its data comes from suspend-free reads of
 * the store inside effects, so the first frame is drawn with empty lists before any records
 * arrive.
 */
@Composable
fun StatsScreen(
    focusSessionManager: FocusSessionManager,
) {
    val context = LocalContext.current

    // remember has no key, so the store read on the first composition is kept for as long as this
    // composable stays in the tree. Both effects below read sessions through this reference.
    val store = remember { focusSessionManager.sessionStore }

    val totalFocusMs by focusSessionManager.totalFocusMillisFlow().collectAsStateWithLifecycle(0L)

    // All three lists start empty, so allZero is true on the first frame and the empty state shows
    // until the first effect fills them.
    val thisWeekSessions = remember { mutableStateOf<List<SessionRecord>>(emptyList()) }
    val lastWeekSessions = remember { mutableStateOf<List<SessionRecord>>(emptyList()) }
    val recentSessions = remember { mutableStateOf<List<SessionRecord>>(emptyList()) }

    // animateBars sets the target for every bar's spring, and animateTiles sets the target for the
    // tiles' fade and slide. They are kept separate so the two can start at different times.
    val animateBars = remember { mutableStateOf(false) }
    val animateTiles = remember { mutableStateOf(false) }

    // The Unit key runs this block once each time the screen enters composition. The data is
    // assigned before either flag is raised, so bars and tiles animate toward values that are
    // already loaded.
    LaunchedEffect(Unit) {
        thisWeekSessions.value = store.sessionsThisWeek()
        lastWeekSessions.value = store.sessionsLastWeek()
        recentSessions.value = store.recent(10)
        animateBars.value = true
        // During this wait the lists are filled but animateTiles is still false, so the tiles
        // branch first composes with its animations starting from their hidden values. When the
        // flag flips, they fade in rather than appearing at once.
        delay(150)
        animateTiles.value = true
    }

    // This effect is keyed on the manager, so it restarts if a different manager is passed. It
    // collects for as long as the screen is composed, and each emission reloads the same three
    // lists as the first effect.
    LaunchedEffect(focusSessionManager) {
        focusSessionManager.sessionCompletedFlow.collect {
            thisWeekSessions.value = store.sessionsThisWeek()
            lastWeekSessions.value = store.sessionsLastWeek()
            recentSessions.value = store.recent(10)
            // Dropping the flag and raising it again 80 ms later sends every bar's spring back
            // toward zero and then up again, so the bars replay their growth with the new totals.
            // If the flag stayed true, barScale would stay at 1 and the heights would jump without
            // animating.
            animateBars.value = false
            delay(80)
            animateBars.value = true
        }
    }

    // Example: this week's sessions of 30, 45 and 20 minutes give 95, and last week's 60 and 60
    // give 120, so weekDiff below is -25.
    val weekTotalMins  = thisWeekSessions.value.sumOf { it.durationMinutes }
    val lastWeekTotalMins = lastWeekSessions.value.sumOf { it.durationMinutes }
    val weekDiff       = weekTotalMins - lastWeekTotalMins
    val sessionCount   = thisWeekSessions.value.size
    // Counts distinct local dates of session starts in the system zone. Sessions starting Monday,
    // Monday and Wednesday give 2.
    val daysActive     = thisWeekSessions.value.map {
        Instant.ofEpochMilli(it.startMs).atZone(ZoneId.systemDefault()).toLocalDate()
    }.toSet().size
    // Divides by the number of sessions, not by daysActive, using integer division. For example,
    // 95 minutes over 2 sessions gives 47. The empty check avoids dividing by zero.
    val avgDayMins     = if (thisWeekSessions.value.isEmpty()) 0 else weekTotalMins / thisWeekSessions.value.size
    val totalSosWeek   = thisWeekSessions.value.sumOf { it.sosCount }
    // Both lists must be empty to show the empty state. A user whose only sessions are older than
    // this week, but who still has recent records, sees the cards with zero values instead.
    val allZero        = thisWeekSessions.value.isEmpty() && recentSessions.value.isEmpty()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NonetCanvas),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn caps the content on wide screens, and the outer Box's TopCenter alignment keeps
        // that capped column centred.
        Column(
            modifier = Modifier
                .widthIn(max = NonetMaxContentWidth)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            // ── Black header band ──────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .statusBarsPadding()
                    .padding(20.dp)
            ) {
                Column {
                    Text(
                        text = stringResource(R.string.stats_title),
                        color = NonetNeon,
                        style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.ExtraBold)
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            text = formatMinutes(weekTotalMins),
                            color = Color.White,
                            style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.ExtraBold)
                        )
                        Column {
                            Text(
                                text = stringResource(R.string.stats_offline_this_week),
                                color = Color.White.copy(alpha = 0.5f),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The comparison line appears only when last week has minutes, since a
                            // zero week gives nothing to compare against.
                            if (lastWeekTotalMins > 0) {
                                // An equal week counts as up, so a difference of 0 shows "+0m" in
                                // neon. For a difference of -25, abs removes the sign and no "+"
                                // is added, so the text carries "25m" and only the violet colour
                                // shows the drop.
                                val trendUp = weekDiff >= 0
                                Text(
                                    text = stringResource(
                                        R.string.stats_vs_last_week,
                                        (if (trendUp) "+" else "") + formatMinutes(abs(weekDiff))
                                    ),
                                    color = if (trendUp) NonetNeon else NonetViolet,
                                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                                )
                            }
                        }
                    }
                }
            }

            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 16.dp, bottom = 48.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The empty state replaces the chart, the tiles and the recent list together.
                if (allZero) {
                    // ── Empty state ────────────────────────────────────
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 60.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("🦕", fontSize = 56.sp)
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = stringResource(R.string.stats_empty_title),
                            color = Color.Black,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = stringResource(R.string.stats_empty_body),
                            color = NonetMuted,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                            lineHeight = 20.sp,
                        )
                    }
                } else {
                    // animateFloatAsState starts at its first target. These values belong to the
                    // else branch, so they only exist while there is data to show.
                    val tilesAlpha by animateFloatAsState(
                        targetValue = if (animateTiles.value) 1f else 0f,
                        animationSpec = tween(400),
                        label = "tiles_alpha"
                    )
                    // graphicsLayer translationY is in pixels, so the tiles slide up 24 px, not 24
                    // dp, while fading in over the same 400 ms as the alpha.
                    val tilesOffset by animateFloatAsState(
                        targetValue = if (animateTiles.value) 0f else 24f,
                        animationSpec = tween(400),
                        label = "tiles_offset"
                    )

                    // ── Week bar chart card ────────────────────────────
                    DashCard {
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Text(
                                text = stringResource(R.string.stats_this_week),
                                color = NonetMuted,
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 1.5.sp
                                )
                            )
                            // The chart receives the current list and flag directly, so a reload
                            // in the completion effect redraws it with the new totals on the next
                            // recomposition.
                            WeekBarChart(
                                sessions = thisWeekSessions.value,
                                animate = animateBars.value,
                            )
                        }
                    }

                    // ── Stat tiles 2×2 ────────────────────────────────
                    Column(
                        modifier = Modifier.graphicsLayer { alpha = tilesAlpha; translationY = tilesOffset },
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Each tile takes weight(1f), so the two tiles in a row split the width
                        // equally after the 12 dp gap.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            StatTile(
                                value = sessionCount.toString(),
                                label = stringResource(R.string.stats_tile_sessions_label),
                                sub   = stringResource(R.string.stats_tile_sessions_sub),
                                color = NonetNeon,
                                modifier = Modifier.weight(1f),
                                isHighlight = false
                            )
                            StatTile(
                                value = daysActive.toString(),
                                label = stringResource(R.string.stats_tile_active_days_label),
                                sub   = stringResource(R.string.stats_tile_active_days_sub),
                                color = Color.White,
                                modifier = Modifier.weight(1f),
                                isHighlight = false
                            )
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            // Shows a dash when the average rounds down to zero, which covers both
                            // no sessions and sessions whose minutes total less than their count.
                            StatTile(
                                value = if (avgDayMins > 0) formatMinutes(avgDayMins) else "—",
                                label = stringResource(R.string.stats_tile_avg_label),
                                sub   = stringResource(R.string.stats_tile_avg_sub),
                                color = Color.White,
                                modifier = Modifier.weight(1f),
                                isHighlight = false
                            )
                            // With no SOS this week, the tile uses a pale green background and
                            // keeps the dark text. Any SOS switches it to violet, and isHighlight
                            // turns its text white to contrast with that background.
                            StatTile(
                                value = if (totalSosWeek == 0) "0 🏆" else totalSosWeek.toString(),
                                label = stringResource(R.string.stats_tile_sos_label),
                                sub   = if (totalSosWeek == 0)
                                    stringResource(R.string.stats_tile_sos_sub_none)
                                else
                                    stringResource(R.string.stats_tile_sos_sub_week),
                                color = if (totalSosWeek == 0) Color.Green.copy(alpha = 0.12f) else NonetViolet,
                                modifier = Modifier.weight(1f),
                                isHighlight = totalSosWeek > 0
                            )
                        }
                    }

                    // ── Recent sessions ────────────────────────────────
                    if (recentSessions.value.isNotEmpty()) {
                        DashCard {
                            Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                                Text(
                                    text = stringResource(R.string.stats_recent_sessions),
                                    color = NonetMuted,
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.ExtraBold,
                                        letterSpacing = 1.5.sp
                                    )
                                )
                                Spacer(Modifier.height(12.dp))
                                // A thin divider is drawn before every row except the first, so
                                // dividers only ever sit between two sessions.
                                recentSessions.value.forEachIndexed { idx, session ->
                                    if (idx > 0) {
                                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(alpha = 0.07f)))
                                    }
                                    SessionRow(session = session)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Week bar chart ─────────────────────────────────────────
@Composable
private fun WeekBarChart(sessions: List<SessionRecord>, animate: Boolean) {
    // Builds seven columns from Monday to Sunday of the current local week, each summing the
    // minutes of sessions that started on that day. Bar heights are scaled against the busiest
    // day.
    val zone      = ZoneId.systemDefault()
    val today     = LocalDate.now(zone)
    // Calendar.getInstance uses the default time zone, and the result is converted back with
    // ZoneId.systemDefault, so monday and today are both local dates in the same zone.
    val calendar  = Calendar.getInstance()
    // Weeks start on Monday whatever the locale, so on a Sunday this is the Monday before; the
    // time fields are then zeroed so it lands on local midnight.
    calendar.firstDayOfWeek = Calendar.MONDAY
    calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    // Only the date is kept. The time fields zeroed above just make sure the instant falls on that
    // Monday and not on a neighbouring day after conversion.
    val monday    = Instant.ofEpochMilli(calendar.timeInMillis).atZone(zone).toLocalDate()
    // labels is indexed by i from 0 to 6 and paired with monday plus i, so the array must hold at
    // least seven entries in Monday-first order.
    val labels    = stringArrayResource(R.array.stats_days_abbrev)

    // A session counts wholly toward the local day it started on, even if it ran past midnight.
    // Sessions from outside this week match no day and add nothing.
    val dayData = (0..6).map { i ->
        val day     = monday.plusDays(i.toLong())
        val minutes = sessions.filter {
            Instant.ofEpochMilli(it.startMs).atZone(zone).toLocalDate() == day
        }.sumOf { it.durationMinutes }
        // Each entry holds the label, the day's minutes, and whether that day is today, which sets
        // the colour, border and label weight below.
        Triple(labels[i], minutes, day == today)
    }

    // The floor of 1 avoids dividing by zero when every day has 0 minutes.
    val maxMinutes = maxOf(1, dayData.maxOf { it.second })

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(130.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        dayData.forEach { (label, minutes, isToday) ->
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 20 dp spacer takes roughly the place of the minute label on empty days.
                if (minutes > 0) {
                    Text(
                        text = formatMinutes(minutes),
                        style = MaterialTheme.typography.labelSmall,
                        color = NonetMuted,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                } else {
                    Spacer(Modifier.height(20.dp))
                }

                // The target is 1 only when animation is on and the day has minutes. Empty days
                // stay at 0 and use the fixed height below instead.
                val barScale by animateFloatAsState(
                    targetValue = if (animate && minutes > 0) 1f else 0f,
                    animationSpec = spring(dampingRatio = 0.7f, stiffness = 120f),
                    label = "bar"
                )
                // The busiest day reaches 90 at full scale. With a busiest day of 120 minutes, a
                // 60-minute day gives 1 × 0.5 × 90 = 45 dp. Empty days get a fixed 4.
                val barHeightFraction = if (minutes == 0) 4f else barScale * (minutes.toFloat() / maxMinutes) * 90f

                // coerceAtLeast keeps a bar visible at 4 dp while its spring is still near zero.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.7f)
                        .height(barHeightFraction.dp.coerceAtLeast(4.dp))
                        .background(
                            when {
                                // Zero minutes is checked first, so today with no minutes gets the
                                // faint grey fill. It still gets the black border, because the
                                // border depends only on isToday.
                                minutes == 0 -> Color.Black.copy(alpha = 0.07f)
                                isToday      -> NonetNeon
                                else         -> Color.Black.copy(alpha = 0.75f)
                            }
                        )
                        .then(if (isToday) Modifier.border(1.5.dp, Color.Black) else Modifier)
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontWeight = if (isToday) FontWeight.ExtraBold else FontWeight.Normal
                    ),
                    color = if (isToday) Color.Black else NonetMuted,
                )
            }
        }
    }
}

// ── Stat tile ──────────────────────────────────────────────
@Composable
private fun StatTile(
    value: String,
    label: String,
    sub: String,
    color: Color,
    isHighlight: Boolean,
    modifier: Modifier,
) {
    // The first inner Box matches the tile's size and is shifted 3 dp right and down. Because it
    // is drawn before the content, it shows as a hard black shadow under the bordered tile.
    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(3.dp, 3.dp)
                .background(Color.Black)
        )
        // defaultMinSize gives every tile at least 110 dp of height, so tiles with short text
        // still line up at a common minimum.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 110.dp)
                .border(2.dp, Color.Black)
                .background(color)
                .padding(14.dp)
        ) {
            // isHighlight only changes text colours, and the background comes from the color
            // argument. The caller must pair a dark color with isHighlight true.
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                ),
                color = if (isHighlight) Color.White.copy(alpha = 0.65f) else NonetMuted
            )
            // The weighted spacer takes up any extra height, pushing the value and its subtitle to
            // the bottom of the tile.
            Spacer(Modifier.weight(1f))
            Text(
                text = value,
                style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.ExtraBold),
                color = if (isHighlight) Color.White else Color.Black,
                modifier = Modifier.padding(top = 8.dp)
            )
            Text(
                text = sub,
                style = MaterialTheme.typography.bodySmall,
                color = if (isHighlight) Color.White.copy(alpha = 0.55f) else NonetMuted
            )
        }
    }
}

// ── Session row ────────────────────────────────────────────
@Composable
private fun SessionRow(session: SessionRecord) {
    // Formats the session's start time relative to the local date. A session started today at 9:05
    // reads as the today string, then "09:05", and yesterday's uses the yesterday string.
    val zone  = ZoneId.systemDefault()
    val local = Instant.ofEpochMilli(session.startMs).atZone(zone)
    val today = LocalDate.now(zone)
    val date  = local.toLocalDate()
    val todayStr     = stringResource(R.string.stats_date_today)
    val yesterdayStr = stringResource(R.string.stats_date_yesterday)
    val months       = stringArrayResource(R.array.stats_months_abbrev)
    // Any older date shows the day of month, the month abbreviation from resources, and the
    // zero-padded time, for example "5", a month name, then "14:30".
    val timeStr = when (date) {
        today                  -> "$todayStr · %02d:%02d".format(local.hour, local.minute)
        today.minusDays(1)     -> "$yesterdayStr · %02d:%02d".format(local.hour, local.minute)
        else                   -> {
            // monthValue runs 1 to 12, and stats_months_abbrev starts with January at index 0.
            val monthName = months[date.monthValue - 1]
            "%d %s · %02d:%02d".format(date.dayOfMonth, monthName, local.hour, local.minute)
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The dot is green when the session had no SOS and violet otherwise, matching the SOS
        // count shown on the right.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(
                    if (session.sosCount == 0) Color(0xFF4CAF50) else NonetViolet,
                    CircleShape
                )
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text  = session.profileName,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                color = Color.Black,
            )
            Text(
                text  = timeStr,
                style = MaterialTheme.typography.bodySmall,
                color = NonetMuted,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text  = session.formattedDuration,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.ExtraBold),
                color = Color.Black,
            )
            // The SOS count appears only when positive, so rows without SOS show just the
            // duration.
            if (session.sosCount > 0) {
                Text(
                    text  = "${session.sosCount} SOS",
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                    color = NonetViolet,
                )
            }
        }
    }
}

// ── Shared card wrapper ────────────────────────────────────
@Composable
private fun DashCard(content: @Composable ColumnScope.() -> Unit) {
    // Uses the same shadow construction as StatTile, with a 4 dp offset behind a white,
    // black-bordered column.
    Box(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(4.dp, 4.dp)
                .background(Color.Black)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .border(2.dp, Color.Black)
                .background(Color.White)
                .padding(16.dp),
        ) {
            // content runs in ColumnScope, so callers can use column modifiers such as weight
            // inside the card.
            content()
        }
    }
}

/**
 * Non-positive input gives "0m". 45 gives "45m", 120 gives "2h", and 135 gives "2h 15m". Callers
 * pass abs(weekDiff), so negative differences are shown through colour rather than by this
 * function.
 */
private fun formatMinutes(m: Int): String = when {
    m <= 0  -> "0m"
    m < 60  -> "${m}m"
    m % 60 == 0 -> "${m / 60}h"
    else    -> "${m / 60}h ${m % 60}m"
}
