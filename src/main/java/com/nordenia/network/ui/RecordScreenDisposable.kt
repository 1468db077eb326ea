/*
 * Cleanup for a DisposableEffect: when the effect leaves, it stops any active recording and frees
 * the player.
 */
package com.nordenia.network.ui

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class RecordScreenDisposable(private val player: ExoPlayer, private val listener: Player.Listener, private val recording: MutableState<Recording?>) : DisposableEffectResult {
    /**
     * The listener is detached before the player is released; a null recording means there is
     * nothing to stop.
     */
    override fun dispose() { player.removeListener(listener); recording.value?.stop(); player.release() }
}
