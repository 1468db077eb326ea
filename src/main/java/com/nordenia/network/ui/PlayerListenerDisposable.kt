/*
 * Detaches the given listener from the player on dispose, so a Compose effect's listener does not
 * outlive it.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Removes the player listener when disposed. */
class PlayerListenerDisposable(
    private val player: ExoPlayer, private val listener: PostPagePlayerListener,
) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener) }
}
