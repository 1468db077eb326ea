package com.nordenia.network.ui

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** One ExoPlayer per feed pager page, made the first time that page asks; each loops its post. */
class PlayerPool(private val context: Context) {
    private val players = HashMap<Int, ExoPlayer>()

    fun playerFor(page: Int): ExoPlayer = players.getOrPut(page) {
        ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ONE }
    }

    fun pauseAll() { players.values.forEach { it.pause() } }

    fun release() {
        players.values.forEach { it.release() }
        players.clear()
    }
}
