package com.nordenia.network.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** Releases the voice-note ExoPlayer on dispose and clears its state. */
internal class ChatVoicePlayerDisposable(
    private val playerState: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        // Cleared so ensureVoicePlayer builds a fresh player rather than returning this released
        // one.
        playerState.value = null
    }
}
