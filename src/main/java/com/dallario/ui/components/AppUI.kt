/*
 * Shared Compose building blocks for the app's screens: two helpers that hand a link or a block of
 * text to other apps through intents, an AppScreen shell, and smaller cards, text, buttons,
 * badges, metric tiles and chips. AppScreen stacks a logo header, the title, the caller's content
 * and a footer tagline inside a scrolling column capped in width. The styled composables read
 * their colors from Theme.colors each time they compose. Some build on others: Notice uses Panel
 * and Label, MetricGrid uses Metric, Section uses SpacedRow, Badge uses toneColor, and BulletList
 * uses Label. No state is kept here; refresh, selection and clicks all come from callers'
 * parameters.
 */
package com.dallario.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallario.R
import com.dallario.ui.theme.Theme

/**
 * Shared UI components.
 *
 * These centralize the spacing, type scale and card surface so individual
 * screens stay consistent without duplicating style objects.
 */

/** Open a https URL in the external browser, ignoring non-https links. */
fun openUrl(context: Context, url: String?) {
    if (url != null && url.startsWith("https://", ignoreCase = true)) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as the
            // application context.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: ActivityNotFoundException) {
            // Only the no-handler case is caught, which happens when no installed app accepts the
            // VIEW intent; any other exception from startActivity reaches the caller.
            Toast.makeText(
                context,
                "Unable to open link. Please try again after checking your connection.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}

/** Native share sheet for a block of text. */
fun shareText(context: Context, text: String) {
    // ACTION_SEND with a text/plain type and EXTRA_TEXT is the standard plain-text share intent.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // runCatching swallows every failure, a missing handler included, so a failed share gives no
    // feedback, unlike openUrl's toast; the chooser's null title leaves the system default in
    // place.
    runCatching {
        context.startActivity(
            Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

// ---------------------------------------------------------------------------
// App shell — header (logo + brand) + title + scrolling, width-capped
// body, with a themed background.
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScreen(
    title: String,
    subtitle: String? = null,
    refreshing: Boolean = false,
    onRefresh: (() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = Theme.colors
    // The scrolling body. When [onRefresh] is set it is wrapped in a pull-to-refresh
    // box; otherwise it renders plainly.
    val body: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The outer column fills the screen and centers this one, which fills up to 960dp. On
            // a 1200dp-wide window the body is 960dp wide and centered; on a 400dp phone it spans
            // 400dp less 40dp of side padding. Because statusBarsPadding follows verticalScroll,
            // the status-bar inset lies inside the scrolled content and scrolls away with it.
            Column(
                modifier = Modifier
                    .widthIn(max = 960.dp)
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Header: 36dp logo (8dp radius) + "1Miner" / ".Net" wordmark + optional action.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null content description keeps screen readers off the logo; the wordmark
                    // next to it is read instead.
                    Image(
                        painter = painterResource(R.drawable.dallario_logo),
                        contentDescription = null,
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                    // The wordmark is one annotated string: the first part uses the Text color and
                    // the appended span switches to the subtext color.
                    Text(
                        buildAnnotatedString {
                            append("1Miner")
                            withStyle(SpanStyle(color = t.subtext)) { append(".Net") }
                        },
                        color = t.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.30).sp,
                    )
                    // The weighted spacer takes all leftover width, which pushes the action to the
                    // trailing edge; with no action it just fills the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // The action gets this RowScope as receiver, so callers can use Row-only
                    // modifiers such as weight inside it.
                    action?.invoke(this)
                }
                Column(modifier = Modifier.padding(bottom = 4.dp)) {
                    // Heading semantics lets screen-reader users jump straight to the screen
                    // title.
                    Text(
                        title,
                        color = t.text,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.90).sp,
                        lineHeight = 36.sp,
                        modifier = Modifier.semantics { heading() },
                    )
                    // A null subtitle drops the line and its 6dp gap, but an empty string still
                    // draws an empty line with that gap.
                    if (subtitle != null) {
                        Text(
                            subtitle,
                            color = t.subtext,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                }
                // The caller's content is emitted straight into the spaced column, so each of its
                // top-level children gets the 14dp gap.
                content()
                Text(
                    "Mining made easy.",
                    color = t.subtext,
                    fontSize = 11.sp,
                    letterSpacing = 0.40.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                )
            }
        }
    }
    // The themed background is on the outer box, so it also sits behind the pull-to-refresh
    // indicator.
    Box(modifier = Modifier.fillMaxSize().background(t.background)) {
        // The refresh wrapper appears only when onRefresh is given, and refreshing is ignored
        // without it. The indicator stays up while refreshing is true, so the caller must set it
        // back to false when done.
        if (onRefresh != null) {
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) { body() }
        } else {
            body()
        }
    }
}

// ---------------------------------------------------------------------------
// Panel — 16dp-corner card with 1dp border; optional background/border tints.
// ---------------------------------------------------------------------------

@Composable
fun Panel(
    modifier: Modifier = Modifier,
    background: Color? = null,
    borderColor: Color? = null,
    padding: Int = 18,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = Theme.colors
    val shape = RoundedCornerShape(16.dp)
    // Clipping before background keeps the fill inside the 16dp corners, and the border uses the
    // same shape; padding comes last so it insets only the content. Null background or borderColor
    // falls back to the theme's card and border colors, and the Int padding is read as dp.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background ?: t.card)
            .border(1.dp, borderColor ?: t.border, shape)
            .padding(padding.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// ---------------------------------------------------------------------------
// Text styles & layout primitives
// ---------------------------------------------------------------------------

@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    size: TextUnit = 14.sp,
    weight: FontWeight = FontWeight.Normal,
    color: Color? = null,
    selectable: Boolean = false,
) {
    // Color precedence: an explicit color wins; otherwise muted picks subtext over text.
    val t = Theme.colors
    // Line height is 1.5 times the size, so the default 14sp gives 21sp and 12sp gives 18sp.
    val composable: @Composable () -> Unit = {
        Text(
            text = text,
            color = color ?: (if (muted) t.subtext else t.text),
            fontSize = size,
            fontWeight = weight,
            lineHeight = (size.value * 1.5f).sp,
            modifier = modifier,
        )
    }
    // Only when selectable is the text wrapped for long-press copy; otherwise it renders as plain
    // Text.
    if (selectable) SelectionContainer { composable() } else composable()
}

@Composable
fun SpacedRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's modifier runs before fillMaxWidth, so the row always spans its parent, with
    // children centered vertically and 10dp apart.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** Flexible spacer inside a [SpacedRow]. */
@Composable
fun RowScope.Fill() {
    // weight exists only in RowScope, which is why this spacer is an extension on it.
    Spacer(modifier = Modifier.weight(1f))
}

@Composable
fun Section(title: String, aside: String? = null) {
    val t = Theme.colors
    // The 8dp top padding adds to any spacing the parent already applies, setting a section apart
    // from what comes before it.
    SpacedRow(modifier = Modifier.padding(top = 8.dp)) {
        // Giving the title weight 1f makes a long title wrap rather than push the aside off the
        // row, and keeps the aside at the trailing edge.
        Text(
            title,
            color = t.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
        )
        if (aside != null) {
            Text(aside, color = t.subtext, fontSize = 12.sp)
        }
    }
}

// ---------------------------------------------------------------------------
// Badge — small tinted chip.
// ---------------------------------------------------------------------------

@Composable
fun toneColor(tone: Tone): Color {
    val t = Theme.colors
    // The when has no else branch, so a new Tone value fails to compile until a color is mapped
    // here.
    return when (tone) {
        Tone.PRIMARY -> t.primary
        Tone.SECONDARY -> t.secondary
        Tone.NEGATIVE -> t.negative
        Tone.SUBTEXT -> t.subtext
    }
}

@Composable
fun Badge(text: String, tone: Tone = Tone.PRIMARY) {
    val color = toneColor(tone)
    // The chip fill is the tone color at about 9.4% alpha (roughly 24 of 255), so the background
    // and the text share one hue.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.094f))
            .padding(horizontal = 9.dp, vertical = 5.dp),
    ) {
        Text(
            text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.5.sp,
        )
    }
}

// ---------------------------------------------------------------------------
// Button — primary (solid) and secondary (outline), 46dp min tap target.
// ---------------------------------------------------------------------------

@Composable
fun AppButton(
    title: String,
    onClick: () -> Unit,
    secondary: Boolean = false,
    enabled: Boolean = true,
    external: Boolean = false,
) {
    val t = Theme.colors
    val haptics = LocalHapticFeedback.current
    // Primary buttons use a primary fill, a primary border and white text, so no outline shows;
    // secondary buttons use the card fill, the border color and the text color.
    val bg = if (secondary) t.card else t.primary
    val fg = if (secondary) t.text else Color.White
    val borderColor = if (secondary) t.border else t.primary
    val shape = RoundedCornerShape(11.dp)
    // Haptic feedback fires before the caller's onClick. When enabled is false, Surface ignores
    // taps, so neither runs.
    Surface(
        onClick = {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        },
        enabled = enabled,
        shape = shape,
        color = bg,
        border = BorderStroke(1.dp, borderColor),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp),
    ) {
        // The title and the optional icon are centered as a group, with a 7dp gap between them.
        Row(
            modifier = Modifier.padding(13.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled buttons dim only the title and icon to 45% alpha; the fill and border keep
            // full strength.
            val alpha = if (enabled) 1f else 0.45f
            Text(
                title,
                color = fg.copy(alpha = alpha),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            if (external) {
                // The arrow is decorative, so screen readers skip it; it marks buttons that leave
                // the app.
                Icon(
                    Icons.Outlined.NorthEast,
                    contentDescription = null,
                    tint = fg.copy(alpha = alpha),
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Notice — bordered card with a title (optional spinner) and an optional message.
// ---------------------------------------------------------------------------

@Composable
fun Notice(
    title: String,
    message: String? = null,
    error: Boolean = false,
    loading: Boolean = false,
) {
    val t = Theme.colors
    // The Panel defaults apply, so a notice looks like any other card, and error changes only the
    // title color.
    Panel {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner sits before the title and shows only while loading is true.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = t.primary,
                )
            }
            Text(
                title,
                color = if (error) t.negative else t.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // isNullOrEmpty skips both null and "", so no empty muted line is drawn.
        if (!message.isNullOrEmpty()) {
            Label(message, muted = true)
        }
    }
}

// ---------------------------------------------------------------------------
// Metric, MetricGrid, Chip — dashboard readouts and filters.
// ---------------------------------------------------------------------------

/** One stat tile: subtle label, selectable value (accent = secondary color), optional hint. */
@Composable
fun Metric(m: MetricData, modifier: Modifier = Modifier) {
    val t = Theme.colors
    // The caller's modifier comes first, so a weight passed in from MetricGrid sizes the tile
    // before clipping and padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(t.card)
            .border(1.dp, t.border, RoundedCornerShape(14.dp))
            .padding(17.dp),
    ) {
        Text(
            m.label,
            color = t.subtext,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 10.dp),
        )
        // Only the value can be selected, so a long-press copies the figure alone, without its
        // label or hint.
        SelectionContainer {
            // The tnum feature gives tabular figures, where every digit has the same width, so
            // values in neighboring tiles line up and don't shift as they change.
            Text(
                m.value,
                color = if (m.accent) t.secondary else t.text,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
                style = TextStyle(
                    fontFeatureSettings = "tnum",
                ),
            )
        }
        if (m.hint != null) {
            Text(
                m.hint,
                color = t.subtext,
                fontSize = 11.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** Metrics laid out in a 2-column grid. */
@Composable
fun MetricGrid(items: List<MetricData>) {
    // An empty list draws an empty column.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Two metrics per row, top-aligned, each taking an equal share of the width.
        items.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile in a row gets weight 1f. With five items chunked(2) yields rows of 2,
                // 2 and 1, and the lone last tile takes the full width, not half.
                row.forEach { m -> Metric(m, Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Filter chip — a toggle (selected vs not).
 */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    horizontal: Int = 12,
    vertical: Int = 11,
    radius: Int = 10,
) {
    val t = Theme.colors
    val shape = RoundedCornerShape(radius.dp)
    // Unlike AppButton, a chip has no border, no haptic feedback and no disabled state; selection
    // is shown only by its fill and text color.
    Surface(
        onClick = onClick,
        shape = shape,
        color = if (selected) t.primary else t.card,
    ) {
        // The Int padding values become dp, so the defaults give 12dp across and 11dp down around
        // the text.
        Text(
            text,
            color = if (selected) Color.White else t.subtext,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = horizontal.dp, vertical = vertical.dp),
        )
    }
}

/** Muted lines, each behind a bullet. */
@Composable
fun BulletList(items: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each item is prefixed with a bullet and two spaces and drawn muted, with 8dp between
        // items; an empty list draws nothing.
        items.forEach { item -> Label("•  $item", muted = true) }
    }
}
