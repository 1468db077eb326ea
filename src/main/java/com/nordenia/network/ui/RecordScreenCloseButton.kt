/*
 * Draws a round close button whose click hands the recording state, player and chunk list to
 * finishRecording, then calls onClose.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.camera.video.Recording
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope

// On close: stop recording, then leave.
@Composable
internal fun RowScope.RecordScreenCloseButton(player: ExoPlayer?, chunks: MutableList<File>, scope: CoroutineScope, context: Context, onClose: () -> Unit, flipAfterStop: MutableState<Boolean>, reviewAfterStop: MutableState<Boolean>, playing: MutableState<Boolean>, recording: MutableState<Recording?>, file: MutableState<File?>, paused: MutableState<Boolean>) {
    // Keyed only on player, chunks, scope, context and onClose, so state holders passed later as
    // different objects stay captured from the first composition until one key changes.
    val onCloseClick: () -> Unit = remember(player, chunks, scope, context, onClose) {
        {
            finishRecording(flipAfterStop, reviewAfterStop, player, chunks, scope, playing, recording, file, context, paused)
            // Runs straight after finishRecording returns, within the same click.
            onClose()
        }
    }
    RoundButton(onClick = onCloseClick, icon = CloseIcon)
}
