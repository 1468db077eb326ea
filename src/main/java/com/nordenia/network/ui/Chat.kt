package com.nordenia.network.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Side and bottom inset of the media inside a chat bubble.
val chatMediaPad = 6.dp

// Outer width of a video bubble; the frame inside it is this minus both media pads.
internal val chatVideoWidth = 192.dp

/** How the signed-in user shows as a chat sender. */
fun meSender(): ChatSender = ChatSender(Session.displayName, Session.username, Session.avatarUrl)

/**
 * One chat bubble: the sender pill on top, then [lead], then the media. Mine sit on the right.
 * [content] gets the footer (the time) to draw below its media.
 */
@Composable
internal fun ChatBubble(
    sender: ChatSender,
    time: String?,
    mine: Boolean,
    onLongPress: (() -> Unit)?,
    lead: (@Composable ColumnScope.() -> Unit)?,
    width: Dp?,
    content: @Composable ColumnScope.(footer: (@Composable ColumnScope.() -> Unit)?) -> Unit,
) {
    val longPress by rememberUpdatedState(onLongPress)
    val open = LocalOpenProfile.current
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart) {
        Column(
            (if (width != null) Modifier.width(width) else Modifier.widthIn(max = 300.dp).fillMaxWidth(0.86f))
                .clip(RoundedCornerShape(20.dp))
                .background(if (mine) Brand.accentDim else Brand.surface)
                .pointerInput(Unit) { detectTapGestures(onLongPress = { longPress?.invoke() }) },
        ) {
            Row(
                Modifier
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 6.dp)
                    .then(
                        // The pill opens the sender's profile when the screen offers that.
                        if (sender.username != null && open != null) Modifier.pointerInput(sender.username) {
                            awaitEachGesture { awaitSenderPillTap(open, sender.username) }
                        } else Modifier
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StudioAvatar(sender.avatar, sender.name, sender.username.orEmpty(), 20.dp)
                Spacer(Modifier.width(6.dp))
                Text(
                    sender.name.ifBlank { sender.username.orEmpty() },
                    color = Brand.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                )
            }
            if (lead != null) Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 4.dp)) { lead() }
            content(
                if (time != null) {
                    {
                        Text(
                            time,
                            Modifier.align(Alignment.End).padding(end = 12.dp, bottom = 8.dp),
                            color = Brand.muted, fontSize = 11.sp,
                        )
                    }
                } else null
            )
        }
    }
}

/** An outbox send as a bubble on my side: progress while it uploads, retry and dismiss once it failed. */
@Composable
fun ChatPending(
    sender: ChatSender,
    kind: String,
    progress: Float,
    failed: Boolean,
    onRetry: () -> Unit,
    onDismiss: (() -> Unit)?,
) {
    ChatBubble(sender, null, true, null, null, if (kind == "video") chatVideoWidth else null) {
        val inner: @Composable BoxScope.() -> Unit = {
            Row(
                Modifier.align(Alignment.Center).padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (failed) {
                    Text("Not sent", color = Color(0xFFE5484D), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    PendingAction("Retry", onRetry)
                    if (onDismiss != null) PendingAction("Dismiss", onDismiss)
                } else {
                    Text(
                        "Sending ${(progress.coerceIn(0f, 1f) * 100).roundToInt()}%",
                        color = Brand.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        if (kind == "video") PendingWidthMedia(chatVideoWidth, inner) else PendingBarMedia(inner)
    }
}

@Composable
private fun PendingAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier
            .clip(CircleShape)
            .background(Brand.accent)
            .tap { onClick() }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Brand.onAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

/** The transcript under a clip. */
@Composable
fun TranscriptBox(text: String) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .padding(start = chatMediaPad, end = chatMediaPad, bottom = chatMediaPad)
            .clip(RoundedCornerShape(12.dp))
            .background(Brand.surface2)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        color = Brand.text,
        fontSize = 13.sp,
    )
}

/**
 * Bars of a voice note, the same for the same [seed]; the part before [progress] is drawn in the
 * accent. A tap or a drag gives [onScrub] the fraction across.
 */
@Composable
fun Waveform(seed: String, progress: Float, modifier: Modifier = Modifier, onScrub: (Float) -> Unit) {
    val bars = remember(seed) { Random(seed.hashCode()).let { r -> List(32) { 0.25f + r.nextFloat() * 0.75f } } }
    val scrub by rememberUpdatedState(onScrub)
    val played = Brand.accent
    val rest = Brand.muted.copy(alpha = 0.35f)
    Canvas(
        modifier
            .pointerInput(Unit) { detectTapGestures { scrub((it.x / size.width).coerceIn(0f, 1f)) } }
            .pointerInput(Unit) {
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    scrub((change.position.x / size.width).coerceIn(0f, 1f))
                }
            }
    ) {
        val step = size.width / bars.size
        bars.forEachIndexed { i, h ->
            val x = step * i + step / 2
            val bar = size.height * h
            drawLine(
                if ((i + 0.5f) / bars.size <= progress) played else rest,
                Offset(x, (size.height - bar) / 2),
                Offset(x, (size.height + bar) / 2),
                strokeWidth = step * 0.55f,
                cap = StrokeCap.Round,
            )
        }
    }
}

/** Position bar over a playing video; a tap or a drag seeks. */
@Composable
fun VideoScrubber(player: ExoPlayer, modifier: Modifier = Modifier) {
    var pos by remember(player) { mutableLongStateOf(0L) }
    var total by remember(player) { mutableLongStateOf(0L) }
    // The player reports no events for its position, so it is read a few times a second.
    LaunchedEffect(player) {
        while (true) {
            pos = player.currentPosition
            total = player.duration.coerceAtLeast(0L)
            delay(200)
        }
    }
    fun seek(x: Float, width: Int) {
        if (total <= 0L || width <= 0) return
        pos = ((x / width).coerceIn(0f, 1f) * total).toLong()
        player.seekTo(pos)
    }
    Box(
        modifier
            .fillMaxWidth()
            .height(28.dp)
            .pointerInput(player) { detectTapGestures { seek(it.x, size.width) } }
            .pointerInput(player) {
                detectHorizontalDragGestures { change, _ ->
                    change.consume()
                    seek(change.position.x, size.width)
                }
            }
            .padding(horizontal = 10.dp, vertical = 12.dp),
    ) {
        val fraction = if (total > 0L) (pos.toFloat() / total).coerceIn(0f, 1f) else 0f
        Box(Modifier.fillMaxSize().clip(CircleShape).background(Color.White.copy(alpha = 0.35f)))
        Box(Modifier.fillMaxWidth(fraction).height(4.dp).clip(CircleShape).background(Color.White))
    }
}

/** Swiping the content sideways past the trigger distance replies to it. */
@Composable
fun SwipeReply(onReply: () -> Unit, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val dx = remember { Animatable(0f) }
    val haptics = rememberHaptics()
    val reply by rememberUpdatedState(onReply)
    val trigger = with(LocalDensity.current) { 64.dp.toPx() }
    Box(Modifier.fillMaxWidth()) {
        // The icon sits on the side the content moved away from and fades in towards the trigger.
        if (dx.value != 0f) {
            Lucide(
                "reply",
                18.dp,
                Brand.accent,
                Modifier
                    .align(if (dx.value > 0f) Alignment.CenterStart else Alignment.CenterEnd)
                    .padding(horizontal = 8.dp)
                    .alpha((abs(dx.value) / trigger).coerceIn(0f, 1f)),
            )
        }
        Box(
            Modifier
                .offset { IntOffset(dx.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val reached = abs(dx.value) >= trigger
                            scope.launch { settleBubbleOffset(dx) }
                            if (reached) {
                                haptics.tick()
                                reply()
                            }
                        },
                        onDragCancel = { scope.launch { resetBubbleOffset(dx) } },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            scope.launch { shiftBubbleOffset(dx, amount, trigger) }
                        },
                    )
                },
        ) { content() }
    }
}
