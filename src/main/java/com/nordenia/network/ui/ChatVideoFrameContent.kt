/*
 * Renders a chat video bubble. ChatVideo builds an ExoPlayer and the playback state, all keyed by
 * videoUrl, and passes them to VideoFrame inside ChatBubble. VideoFrame sizes a rounded box from
 * the width and the aspect state that ChatVideoPlayerListener updates. It hosts a PlayerView bound
 * to that player, shows the poster until the first tap, shows a cue after each tap and shows a
 * scrubber once playback has started. The optional transcript and footer follow the frame.
 */
package com.nordenia.network.ui

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.nordenia.network.R

/** A video as a chat bubble; a tap plays or pauses it, a long press goes to [onLongPress]. */
@Composable
fun ChatVideo(
    sender: ChatSender,
    time: String,
    videoUrl: String?,
    posterUrl: String?,
    onLongPress: (() -> Unit)?,
    lead: (@Composable ColumnScope.() -> Unit)? = null,
    mine: Boolean = false,
    transcript: String? = null,
) {
    val ctx = LocalContext.current
    // Because the player is keyed by videoUrl, a new URL builds a new player. A null URL gives a
    // player with no media item that is never prepared.
    val player = remember(videoUrl) {
        ExoPlayer.Builder(ctx).build().apply {
            if (videoUrl != null) {
                setMediaItem(MediaItem.fromUri(videoUrl))
                prepare()
            }
        }
    }
    // Starts from a portrait guess of 0.5625 until the decoded size arrives, and resets whenever
    // the URL changes.
    val aspect = remember(videoUrl) { mutableFloatStateOf(9f / 16f) }
    // The effect is keyed by player, so each new player gets its own listener. The returned
    // ChatVideoDisposable is the effect's result when the effect leaves.
    DisposableEffect(player) {
        val listener = ChatVideoPlayerListener(aspect)
        player.addListener(listener)
        ChatVideoDisposable(player, listener)
    }
    // playing holds the intent of the last tap. started turns true on the first tap and stays
    // true. cue counts taps. All three reset with the URL.
    val playing = remember(videoUrl) { mutableStateOf(false) }
    val started = remember(videoUrl) { mutableStateOf(false) }
    val cue = remember(videoUrl) { mutableIntStateOf(0) }
    // The frame takes a long press over the video itself; the bubble takes it around the video.
    ChatBubble(sender, time, mine, onLongPress, lead, chatVideoWidth) { footer ->
        VideoFrame(chatVideoWidth, videoUrl.orEmpty(), onLongPress, playing, started, player, cue, transcript, footer, aspect, posterUrl)
    }
}

/**
 * pointerInput is keyed by url, so the tap handler restarts only when the URL changes; the player
 * and states it captures are rekeyed by the same URL.
 */
@Composable
private fun ColumnScope.VideoFrame(
    w: Dp, url: String, onLongPress: (() -> Unit)?, playing: MutableState<Boolean>,
    started: MutableState<Boolean>, player: ExoPlayer, cue: MutableIntState,
    text: String?, footer: (@Composable ColumnScope.() -> Unit)?,
    aspect: MutableFloatState, poster: String?,
) {
    // The height is width / aspect. A 200 dp frame is about 356 dp tall at 0.5625 and 100 dp tall
    // at 2.0, and it resizes when the listener updates the aspect.
    val width = w - chatMediaPad * 2
    // Explicit size from the available width and the current aspect ratio.
    Box(
        Modifier.padding(start = chatMediaPad, end = chatMediaPad, bottom = chatMediaPad)
            .size(width, width / aspect.floatValue)
            .clip(RoundedCornerShape(12.dp)).background(Brand.surface2)
            .pointerInput(url) {
                // tap toggles play/pause, long press goes to the caller
                detectTapGestures(onTap = {
                    playing.value = !playing.value; started.value = true
                    player.playWhenReady = playing.value
                    // bump the cue counter so the playback cue shows again
                    cue.intValue = cue.intValue + 1
                }, onLongPress = { onLongPress?.invoke() })
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // factory inflates the view once and turns off its built-in controls, since the Box
        // handles taps. update rebinds the view to the current player on each recomposition.
        AndroidView(
            factory = { c -> (LayoutInflater.from(c).inflate(R.layout.sanity_player, null) as PlayerView).apply { useController = false } },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        // the poster covers the player until playback has been started
        if (!started.value && poster != null) AsyncImage(
            poster, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
        )
        // playback cue after a tap
        if (cue.intValue > 0) PlaybackCue(playing.value, cue.intValue)
        // Shown only after the first tap, aligned to the bottom over a gradient from transparent
        // to dark.
        if (started.value) VideoScrubber(player, Modifier.align(Alignment.BottomCenter)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f)))))
    }
    // The transcript is skipped when it is null, empty or only whitespace.
    if (!text.isNullOrBlank()) TranscriptBox(text)
    // The footer runs in this same column, below the frame and the transcript.
    footer?.invoke(this)
}
