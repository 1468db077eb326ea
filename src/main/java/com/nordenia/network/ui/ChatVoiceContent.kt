/*
 * Draws a voice-note chat bubble that plays through an ExoPlayer, which is only created on first
 * use and kept in Compose state. ChatVoice holds the player, the playing flag, the total length
 * and the position in state keyed on the url. It releases the player on dispose, attaches a
 * PlaybackListener to the current player, and polls the position while the note plays.
 * ChatVoiceContent reads and writes that same state. Its play button and waveform scrub build the
 * player through ensureVoicePlayer, then toggle or seek it, and the progress and time-left label
 * are worked out from total and position.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/** A voice note as a chat bubble: play/pause, waveform to scrub, time left and the transcript. */
@Composable
fun ChatVoice(
    sender: ChatSender,
    time: String,
    url: String?,
    durationSec: Double,
    transcript: String?,
    onLongPress: (() -> Unit)?,
    lead: (@Composable ColumnScope.() -> Unit)? = null,
    mine: Boolean = false,
) {
    val ctx = LocalContext.current
    val haptic = rememberHaptics()
    // Keyed on url, so a new url gets fresh holders: no player, not playing, position back at
    // zero.
    val playerState = remember(url) { mutableStateOf<ExoPlayer?>(null) }
    val playingState = remember(url) { mutableStateOf(false) }
    // Starts from the given length, e.g. 12.5 s becomes 12500 ms, until the player reports its own
    // duration.
    val totalMsState = remember(url) { mutableLongStateOf((durationSec * 1000).toLong()) }
    val posMsState = remember(url) { mutableLongStateOf(0L) }
    // Keyed on the holder itself, so dispose runs both when the bubble leaves composition and when
    // a url change swaps in a new holder, releasing the player stored in the old one.
    DisposableEffect(playerState) { ChatVoicePlayerDisposable(playerState) }
    val player = playerState.value
    // At the end the listener pauses the note and rewinds it.
    DisposableEffect(player) {
        // No listener exists until a player does; the effect re-runs when the first tap stores a
        // player, and that is when the listener gets attached.
        val listener = player?.let { PlaybackListener(it, playingState) }
        if (player != null && listener != null) player.addListener(listener)
        onDispose { if (player != null && listener != null) player.removeListener(listener) }
    }
    // While it plays, the position and, once known, the real length follow the player.
    LaunchedEffect(player, playingState.value) {
        if (player == null) return@LaunchedEffect
        // The effect restarts whenever the playing flag changes, so a pause cancels or ends this
        // loop, and play starts a new one.
        while (playingState.value) {
            posMsState.longValue = player.currentPosition
            // The guard skips the unset duration the player reports before the length is known.
            if (player.duration > 0L) totalMsState.longValue = player.duration
            delay(100)
        }
        // One last read after the loop, so the label and waveform show where the pause left off.
        posMsState.longValue = player.currentPosition
    }
    ChatBubble(sender, time, mine, onLongPress, lead, null) { footer ->
        ChatVoiceContent(transcript, footer, playerState, url, ctx, haptic, playingState, sender, totalMsState, posMsState)
    }
}

@Composable
private fun ColumnScope.ChatVoiceContent(
    text: String?,
    footer: (@Composable ColumnScope.() -> Unit)?,
    playerState: MutableState<ExoPlayer?>,
    url: String?,
    ctx: Context,
    haptic: Haptics,
    playingState: MutableState<Boolean>,
    sender: ChatSender,
    totalMsState: MutableLongState,
    posMsState: MutableLongState,
) {
    // Voice note: 48dp pill row with a 40dp play/pause button,
    // a 28dp waveform and the remaining time.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = chatMediaPad, end = chatMediaPad, bottom = chatMediaPad)
            .height(48.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Brand.surface2)
            .padding(start = 8.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .tap {
                    // The first tap builds and prepares the player; with no url it returns null,
                    // and the tap does nothing.
                    val player = ensureVoicePlayer(url, playerState, ctx)
                    if (player != null) {
                        haptic.tick()
                        // The flag changes together with pause or play, so the icon and the
                        // polling effect follow at once.
                        if (playingState.value) {
                            player.pause()
                            playingState.value = false
                        } else {
                            player.play()
                            playingState.value = true
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            val icon = if (playingState.value) "pause-fill" else "play-fill"
            Lucide(name = icon, size = 28.dp, tint = Brand.accent)
        }
        Spacer(Modifier.width(6.dp))
        // E.g. 3000 of 12000 ms gives 0.25; the clamp holds a position past the total at 1, and a
        // zero total shows 0 instead of dividing.
        val progress = if (totalMsState.longValue > 0L)
            (posMsState.longValue.toFloat() / totalMsState.longValue).coerceIn(0f, 1f)
        else 0f
        Waveform(
            seed = url ?: sender.name,
            progress = progress,
            modifier = Modifier.weight(1f).height(28.dp),
            onScrub = { fraction ->
                val player = ensureVoicePlayer(url, playerState, ctx)
                if (player != null) {
                    // Half of a 12000 ms note seeks to 6000. The position is set right away
                    // because polling only runs during playback.
                    val target = (fraction * totalMsState.longValue).toLong()
                    player.seekTo(target)
                    posMsState.longValue = target
                }
            },
        )
        Spacer(Modifier.width(10.dp))
        // remaining time as m:ss, rounded up to whole seconds
        val leftMs = (totalMsState.longValue - posMsState.longValue).coerceAtLeast(0L)
        // Rounds up: 12001 ms left gives 13 s, shown as 0:13, and only exactly 0 ms shows 0:00.
        val leftSec = (leftMs + 999) / 1000
        // Without a url there is nothing to play, so a placeholder replaces the time.
        val timeLabel = if (url != null) {
            "%d:%02d".format(leftSec / 60, leftSec % 60)
        } else "--:--"
        Text(
            timeLabel,
            color = Brand.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // Show transcript if there's text
    if (!text.isNullOrBlank()) {
        TranscriptBox(text)
    }
    // Optional footer, drawn below the voice row and the transcript.
    footer?.invoke(this)
}

/** Lazily creates the voice-note ExoPlayer, or returns the existing one. */
private fun ensureVoicePlayer(
    url: String?,
    playerState: MutableState<ExoPlayer?>,
    ctx: Context,
): ExoPlayer? {
    // An existing player is reused, so repeated taps or scrubs never build a second one.
    if (playerState.value != null) return playerState.value
    if (url == null) return null
    val player = ExoPlayer.Builder(ctx).build().apply {
        setMediaItem(MediaItem.fromUri(url))
        prepare()
    }
    // Writing the state recomposes ChatVoice, whose listener and polling effects are keyed on this
    // player.
    playerState.value = player
    return player
}
