/*
 * Feeds the player's decoded video size into the shared aspect state that sets the frame height.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableFloatState
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

// Sync the frame to the decoded aspect ratio, clamped to 0.4..2.
internal class ChatVideoPlayerListener(private val aspect: MutableFloatState) : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero sizes are skipped, which keeps the last ratio and avoids dividing by zero.
        if (videoSize.width > 0 && videoSize.height > 0)
            // A 1080×1920 video with a pixel ratio of 1.0 gives 0.5625, while a 3000×1000 video
            // gives 3 and is clamped to 2.
            aspect.floatValue =
                (videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height).coerceIn(0.4f, 2f)
    }
}
