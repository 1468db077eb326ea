package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

// When playback reaches the end, rewind to the start and pause.
class PlaybackListener(private val player: ExoPlayer, private val playing: MutableState<Boolean>) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            playing.value = false
            // Seeking to 0 and pausing leaves the clip ready to replay from the start.
            player.seekTo(0L); player.pause()
        }
    }
}
