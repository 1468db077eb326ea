package com.nordenia.network.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.nordenia.network.data.Me
import com.nordenia.network.data.Updater

val headerHeight = 54.dp
val navHeight = 62.dp

// Insets around the feed video.
val feedVideoTopGap = 4.dp
val feedVideoSide = 12.dp

// Height of the caption band overlaid on the feed video.
val captionBand = 44.dp

@Composable
fun StudioShell(
    current: NavTab,
    onNav: (NavTab) -> Unit,
    contextBar: (@Composable () -> Unit)? = null,
    menuEnd: (@Composable RowScope.() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    search: HeaderSearchSpec? = null,
    navButtons: (@Composable () -> Unit)? = null,
    onLogoTap: (() -> Unit)? = null,
    edgeGuard: Boolean = false,
    hideChrome: Boolean = false,
    fullBleed: Boolean = false,
    content: @Composable BoxScope.(PaddingValues) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brand.wallpaper)
            .systemBarsPadding(),
    ) {
        // Unless full-bleed, the content sits on an inset rounded panel.
        // The empty tap handler keeps taps from falling through the panel.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (fullBleed) Modifier else Modifier.padding(6.dp).clip(RoundedCornerShape(22.dp))
                    .background(Brand.panel))
                .tap(false) {},
        ) {
            // Drawn first so the header, nav bar, pills and pull mark all paint over it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (fullBleed) Modifier.edgeFade() else Modifier),
            ) {
                // The content draws under the header and nav bar. This padding tells it how much
                // to keep clear, and full-bleed reserves nothing.
                content(PaddingValues(top = if (fullBleed) 0.dp else headerHeight, bottom = if (fullBleed) 0.dp else navHeight))
            }

            // A strip along the left edge takes the touches there, so an edge swipe back never
            // also drives the content under it.
            if (edgeGuard) {
                Box(Modifier.fillMaxHeight().width(24.dp).align(Alignment.CenterStart)
                    .pointerInput(Unit) { awaitPointerEventScope { consumePointerEvents() } })
            }

            HeaderRow(header = contextBar, actions = menuEnd, search = search, onLogoTap = onLogoTap, modifier = Modifier.align(Alignment.TopCenter))

            // onBack turns the Clubs or Messages slot into a back arrow.
            NavBar(tab = current, onNav = onNav, hideChrome = hideChrome, extra = navButtons, onBack = onBack, modifier = Modifier.align(Alignment.BottomCenter))

            UpdatePoller()
            // The bottom padding lifts the pill 4 dp clear of the nav bar.
            UpdatePill(modifier = Modifier.align(Alignment.BottomCenter).padding(start = 14.dp, end = 14.dp, bottom = 4.dp + navHeight))
            // The offered update's notes, just under the header.
            Box(Modifier.align(Alignment.TopCenter).padding(start = 14.dp, end = 14.dp, top = headerHeight)) { UpdateCard() }

            // Hidden while an update is available, set just above the nav bar.
            if (Updater.available.value == null) {
                TrialBanner(modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = navHeight + 6.dp))
            }

            // Pull-to-reload mark: slides down from above the header and fades in
            // as the pull grows.
            if (PullMark.visible) {
                // At drop 0 the mark sits 36 dp above the top edge and is invisible. At drop 1 it
                // is 62 dp down, just below the header.
                SanityLogo(28.dp, Modifier.align(Alignment.TopCenter)
                    .offset(y = PullMark.drop * (headerHeight + 44.dp) - 36.dp)
                    .alpha(PullMark.drop.coerceIn(0f, 1f)),
                    PullMark.tint)
            }
        }
    }
}

// Fades the content out towards the top and bottom bars: faint at the screen
// edges, solid between the header and the nav bar.
private fun Modifier.edgeFade(): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Offscreen compositing makes the DstIn mask below cut only this layer's own pixels,
            // not the wallpaper or panel behind it.
            drawContent()
            val topHold = (headerHeight.toPx() / size.height).coerceIn(0.01f, 0.45f)
            val botCut = (navHeight.toPx() / size.height).coerceIn(0.01f, 0.45f)
            val peel = 1f - botCut
            val faint = Color.Black.copy(alpha = 0.28f)
            val fade = Color.Black.copy(alpha = 0.72f)
            // The stops must rise from 0 to 1. Both fractions are clamped to at most 0.45, so
            // topHold never passes peel. At 800 px tall with a 108 px header, topHold is 0.135 and
            // the first fade stop is about 0.078.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to faint,
                    topHold * 0.58f to fade,
                    topHold to Color.Black,
                    peel to Color.Black,
                    peel + botCut * 0.42f to fade,
                    1f to faint,
                ),
                // DstIn keeps the content only where the gradient is opaque.
                blendMode = BlendMode.DstIn,
            )
        }

@Composable
private fun HeaderRow(
    header: (@Composable () -> Unit)?,
    actions: (@Composable RowScope.() -> Unit)?,
    search: HeaderSearchSpec?,
    onLogoTap: (() -> Unit)?,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    var open by remember { mutableStateOf(search?.value.orEmpty().isNotEmpty()) }
    // Without a search spec the field can't stay open.
    if (search == null && open) open = false

    // Opens the search field, or clears and closes it.
    val toggle: @Composable () -> Unit = {
        if (search != null) {
            RoundButton(onClick = {
                if (open) {
                    // Closing also clears the query, so a hidden field never keeps filtering.
                    search.onValue("")
                    open = false
                } else {
                    open = true
                }
            }) {
                Lucide(if (open) "x" else "search", 18.dp, Brand.accent)
            }
        }
    }

    Box(modifier.fillMaxWidth().height(headerHeight).padding(horizontal = 12.dp)) {
        // Tapping the logo returns to the feed; a long press cycles the colour scheme.
        SanityLogo(24.dp, Modifier.align(Alignment.CenterStart)
            .semantics {
                contentDescription = "logo"
                onLongClick { Brand.cycleColor(context); true }
            }
            .pointerInput(onLogoTap) {
                detectTapGestures(
                    onTap = { haptics.tick(); onLogoTap?.invoke() },
                    onLongPress = { haptics.tick(); Brand.cycleColor(context) },
                )
            })
        if (search != null && search.alwaysOpen) {
            Row(
                Modifier.fillMaxWidth().align(Alignment.CenterEnd).padding(start = 50.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                header?.invoke()
                HeaderSearchField(search, Modifier.weight(1f))
                actions?.invoke(this)
            }
        } else if (open && search != null) {
            // The field grows in from the right when opened.
            val grow = remember { Animatable(0.15f) }
            // The grow value and this effect live inside the open branch. They restart from 15%
            // every time the field opens.
            LaunchedEffect(Unit) { grow.animateTo(1f, tween(220)) }
            Row(
                Modifier.fillMaxWidth().align(Alignment.CenterEnd).padding(start = 50.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    HeaderSearchField(search, Modifier.fillMaxWidth(grow.value))
                }
                toggle()
                actions?.invoke(this)
            }
        } else {
            // Right-side padding reserves room for up to two buttons: 44 dp for one, 84 dp for
            // two.
            val buttons = (if (search != null) 1 else 0) + (if (actions != null) 1 else 0)
            if (header != null) {
                // Keep the title clear of the logo and of the buttons on the right.
                Box(
                    Modifier.fillMaxSize().padding(start = 50.dp, end = if (buttons >= 2) 84.dp else 44.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    header()
                }
            }
            Row(
                Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                toggle()
                actions?.invoke(this)
            }
        }
    }
}

@Composable
private fun NavBar(
    tab: NavTab,
    onNav: (NavTab) -> Unit,
    hideChrome: Boolean,
    extra: (@Composable () -> Unit)?,
    onBack: (() -> Unit)?,
    modifier: Modifier,
) {
    val me: Me? = Session.me
    val haptics = rememberHaptics()
    val pill = Modifier.height(42.dp).clip(CircleShape).background(Brand.surface2).padding(horizontal = 3.dp)
    val gap = Arrangement.spacedBy(6.dp)
    val dot = Modifier.size(36.dp).background(Color.White, CircleShape)
    val idle = Color(0xFF8A8A8A)
    Box(
        modifier.fillMaxWidth().height(navHeight).padding(horizontal = 14.dp)
            .then(
                // Dimmed and swallowing all input while the chrome is hidden.
                if (hideChrome) Modifier.alpha(0.35f).pointerInput(Unit) {
                    // Consuming every change in the Initial pass, before the children see it,
                    // blocks all taps on the bar while chrome is hidden.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                        }
                    }
                } else Modifier,
            ),
    ) {
        Row(
            Modifier.fillMaxWidth().align(Alignment.Center),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(pill, horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                Box(dot.tap {
                    haptics.tick()
                    onNav(NavTab.Feed)
                }, contentAlignment = Alignment.Center) {
                    Lucide("orbit", 18.dp, if (tab == NavTab.Feed) Brand.accent else idle)
                }
                // Inside Clubs, when onBack is given, the slot becomes a back arrow calling
                // onBack instead of reopening the tab. The same rule applies to Messages below.
                if (onBack != null && tab == NavTab.Clubs) {
                    Box(dot.tap {
                        haptics.tick()
                        onBack()
                    }, contentAlignment = Alignment.Center) {
                        Lucide("arrow-left", 18.dp, Brand.accent)
                    }
                } else {
                    Box(dot.tap {
                        haptics.tick()
                        onNav(NavTab.Clubs)
                    }, contentAlignment = Alignment.Center) {
                        Lucide("tent-tree", 18.dp, if (tab == NavTab.Clubs) Brand.accent else idle)
                    }
                }
            }

            if (extra != null) {
                Box(Modifier.weight(1f).padding(horizontal = 10.dp), contentAlignment = Alignment.Center) {
                    extra()
                }
            } else {
                Row(
                    Modifier.height(42.dp).clip(CircleShape).background(Brand.accent)
                        .tap {
                            haptics.tick()
                            onNav(NavTab.Record)
                        }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide("hand-heart", 16.dp, Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Share experience",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }

            Row(pill, horizontalArrangement = gap, verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null && tab == NavTab.Messages) {
                    Box(dot.tap {
                        haptics.tick()
                        onBack()
                    }, contentAlignment = Alignment.Center) {
                        Lucide("arrow-left", 18.dp, Brand.accent)
                    }
                } else {
                    Box(dot.tap {
                        haptics.tick()
                        onNav(NavTab.Messages)
                    }, contentAlignment = Alignment.Center) {
                        Lucide("footprints", 18.dp, if (tab == NavTab.Messages) Brand.accent else idle)
                    }
                }
                // A local photo path takes priority over the account's avatar URL.
                StudioAvatar(
                    SanityPhoto.path ?: me?.avatarUrl,
                    me?.displayName,
                    me?.username,
                    36.dp,
                    Modifier.tap {
                        haptics.tick()
                        onNav(NavTab.Me)
                    },
                )
            }
        }
    }
}

// Pull-to-reload: pulling down while the content is at the top drags out the
// mark in the header; releasing past the threshold runs onRefresh while the mark
// spins through the schemes.
@Composable
fun PullReload(
    onCanPull: () -> Boolean,
    onRefresh: suspend () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // The connection is remembered once, so it reads these holders to see the latest onCanPull and
    // onRefresh.
    val atTopNow by rememberUpdatedState(onCanPull)
    val onReloadNow by rememberUpdatedState(onRefresh)
    var drop by remember { mutableFloatStateOf(0f) }
    var shown by remember { mutableFloatStateOf(0f) }
    var reloadFrom by remember { mutableFloatStateOf(0f) }
    var loading by remember { mutableStateOf(false) }

    val nestedScroll = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Flings, programmatic scrolls and anything arriving during a reload pass straight
                // through to the content.
                if (source != NestedScrollSource.UserInput || loading) return Offset.Zero
                val dy = available.y
                if (atTopNow() && dy > 0f) {
                    drop = (drop + dy).coerceAtMost(220f)
                    // Drop is capped at 220, but the whole dy is still consumed, so the list
                    // underneath never moves while pulling at the top.
                    return Offset(0f, dy)            // take the pull
                }
                if (drop > 0f && dy < 0f) {          // pulling back up shrinks it
                    // Clamped to -drop so drop stops at 0. The list scrolls only the leftover part
                    // of the upward move.
                    val taken = dy.coerceAtLeast(-drop)
                    drop += taken
                    return Offset(0f, taken)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (drop > 140f && !loading) {
                    // Continue the spin from the phase currently shown.
                    val start = SCHEMES.indexOfFirst { it.id == Brand.schemeId }.coerceAtLeast(0)
                    // This keeps the mark's colour continuous. The loading phase starts at
                    // selIndex + reloadFrom, which equals the phase last shown. With the scheme at
                    // index 2 and shown at 5.9, reloadFrom is 3.9.
                    reloadFrom = (shown - start).coerceAtLeast(0f)
                    drop = 0f
                    loading = true
                    // The finally block clears loading even if onRefresh throws or is cancelled.
                    // Otherwise pulls would stay ignored and the mark would keep spinning.
                    try {
                        onReloadNow()
                    } finally {
                        loading = false
                    }
                    // Returning all the velocity keeps the list from flinging after a reload. The
                    // call suspends until onRefresh finishes.
                    return available
                }
                // A release below the threshold just collapses the mark. The fling velocity is
                // left for the content.
                drop = 0f
                return Velocity.Zero
            }
        }
    }

    // The mark's phase counts in schemes: the integer part picks the scheme,
    // the fraction blends towards the next one.
    val selIndex = SCHEMES.indexOfFirst { it.id == Brand.schemeId }.coerceAtLeast(0)
    // Phase steps elapsed while loading: one scheme every 1.8 s.
    val ticker = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(loading) {
        if (!loading) { ticker.floatValue = 0f; return@LaunchedEffect }
        val start = withFrameNanos { it }
        while (true) {
            // 1_800_000_000 ns is 1.8 s per scheme. The loop stops when loading changes and the
            // effect is cancelled.
            withFrameNanos { t -> ticker.floatValue = (t - start) / 1_800_000_000f }
        }
    }
    // While pulling, every 36 px of drop moves the tint one scheme on. At drop 140 the target is
    // selIndex + 3.89, and the tween smooths each step.
    val pullAnim by animateFloatAsState(drop / 36f + selIndex, tween(260, easing = LinearEasing), label = "phase")
    val phase = if (loading) selIndex + reloadFrom + ticker.floatValue else pullAnim
    // This is written during composition, and only onPreFling reads it.
    shown = phase                                        // a reload continues from here

    PullMark.visible = loading || drop > 4f
    // At 180 px of drop or more the mark is fully lowered and opaque. During loading it stays
    // fully lowered.
    PullMark.drop = if (loading) 1f else (drop / 180f).coerceIn(0f, 1f)
    PullMark.tint = pullTint(phase)
    // The mark is a shared object, so leaving this screen must hide it. Otherwise it would linger
    // over the next one.
    DisposableEffect(Unit) {
        onDispose { PullMark.visible = false }
    }

    Box(Modifier.fillMaxSize().nestedScroll(nestedScroll)) { content() }
}

// Tint interpolated between the scheme at the phase's integer part and the
// next one, by its fractional part.
internal fun pullTint(phase: Float): Color {
    val n = SCHEMES.size
    // The double modulo maps a negative phase into 0 until n. For example, -1.25 with 5 schemes
    // gives 3.75. SCHEMES must not be empty, or indexing fails.
    val p = ((phase % n) + n) % n
    val idx = p.toInt()
    val frac = p - idx
    val a = pullTintTone(SCHEMES[idx])
    val b = pullTintTone(SCHEMES[(idx + 1) % n])
    return lerp(a, b, frac)
}

// The scheme's accent for the current light/dark mode.
private fun pullTintTone(s: Scheme): Color {
    return Color(if (Brand.dark) s.accentDark else s.accent)
}

@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    fitWidth: Boolean = false,
    compact: Boolean = false,
) {
    if (!compact) {
        SegmentedRow(options, selected, onSelect, fitWidth, horizontalPad = 14.dp, textSp = 13f)
        return
    }
    // Compact pill: try the text at 13, 12 and 11 sp and derive the horizontal
    // pad (4..14 dp) from the width left over, stopping at the first size whose
    // pad is at least 4 dp.
    SubcomposeLayout { constraints ->
        val padPx = 6.dp.roundToPx()
        var bestPad = 14.dp
        var bestSize = 13f
        if (constraints.hasBoundedWidth) {
            for (sz in listOf(13f, 12f, 11f)) {
                var labels = 0
                // Each size gets its own slot key so the three trial measurements don't reuse one
                // another's content. The unbounded Constraints give each label's natural width.
                subcompose("labels$sz") {
                    options.forEach { (_, label) -> SegmentLabel(label, selected = false, muted = fitWidth, size = sz) }
                }.forEach { labels += it.measure(Constraints()).width }
                val budget = constraints.maxWidth - padPx - labels
                // This is the padding on each side of each segment, in whole px. With 300 px max,
                // 12 px outer padding, 200 px of labels and 3 options, it is 14 px. An empty
                // options list divides by zero here.
                val pad = budget / (options.size * 2)       // px, both sides
                bestSize = sz
                bestPad = pad.toDp().coerceIn(4.dp, 14.dp)
                // If even 11 sp leaves less than 4 dp, the loop ends on 11 sp with the pad clamped
                // up to 4 dp.
                if (pad >= 4.dp.roundToPx()) break
            }
        }
        // minWidth 0 lets the pill wrap its segments instead of stretching to the incoming
        // minimum.
        val placeable = subcompose("row") {
            SegmentedRow(options, selected, onSelect, fitWidth, horizontalPad = bestPad, textSp = bestSize)
        }.first().measure(constraints.copy(minWidth = 0))
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}

@Composable
private fun SegmentLabel(text: String, selected: Boolean, muted: Boolean, size: Float = 13f) {
    Text(text = text, color = when {
        selected -> Color.White; muted -> Color.White.copy(alpha = 0.7f); else -> Brand.muted
    }, fontSize = size.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
}

@Composable
private fun SegmentedRow(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    fitWidth: Boolean,
    horizontalPad: Dp,
    textSp: Float,
) {
    val haptics = rememberHaptics()
    // A 999 dp radius rounds the pill fully at any height.
    val shape = RoundedCornerShape(999.dp)
    Row(
        modifier = Modifier.height(34.dp).clip(shape).background(Brand.surface2).padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { (value, label) ->
            val isSelected = value == selected
            // Each segment fills the pill's height; the selected one is highlighted.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(shape)
                    .background(if (isSelected) Brand.accent else Color.Transparent)
                    .tap {
                        haptics.tick()
                        onSelect(value)
                    }
                    .padding(horizontal = horizontalPad),
                contentAlignment = Alignment.Center,
            ) {
                SegmentLabel(label, selected = isSelected, muted = fitWidth, size = textSp)
            }
        }
    }
}
