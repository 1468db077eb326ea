/*
 * Handles taps on the playback surface. Taps are ignored while a recording is active. Otherwise
 * each tap either pauses the player or starts playback through playBack, and sets a cue for the
 * change.
 */
package com.nordenia.network.ui

import androidx.camera.video.Recording
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Tap the player surface to play/pause the recording (never while recording). */
internal suspend fun PointerInputScope.recordScreenTaps(
    player: ExoPlayer,
    recording: MutableState<Recording?>,
    playing: MutableState<Boolean>,
    cue: MutableState<Boolean?>,
    cueN: MutableIntState,
    file: MutableState<File?>,
    paused: MutableState<Boolean>,
    scope: CoroutineScope,
    chunks: MutableList<File>,
) {
    detectTapGestures(onTap = {
        if (recording.value != null) return@detectTapGestures
        if (playing.value) {
            player.pause()
            playing.value = false
            // cue holds the direction of the change, false for pause. cueN is incremented on every
            // toggle, so it changes even when cue repeats.
            cue.value = false; cueN.intValue++
        } else if (file.value != null || paused.value) {
            // Playback starts only when a file exists or pieces are paused; otherwise the tap does
            // nothing.
            playBack(scope, file, chunks, player, playing)
            cue.value = true; cueN.intValue++
        }
    })
}
