package com.nordenia.network.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Detaches the listener and releases the video ExoPlayer on dispose. */
internal class ChatVideoDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    /**
     * Removed first so the listener gets no callbacks while the player is being released.
     */
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
