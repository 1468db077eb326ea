package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlin.jvm.internal.Ref

/** Shows the surface only once a real video frame has rendered while playing. */
class PostPagePlayerListener(
    private val frame: Ref.BooleanRef, private val player: ExoPlayer,
    private val shownFrame: MutableState<Boolean>,
) : Player.Listener {
    /**
     * Shows the surface only when a frame has rendered and playback is running, whichever of the
     * two events comes last.
     */
    override fun onRenderedFirstFrame() { frame.element = true; if (player.isPlaying) shownFrame.value = true }
    override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying && frame.element) shownFrame.value = true }
}
