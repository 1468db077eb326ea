package com.nordenia.network.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

// Forwards the stop action to the screen's shared handler together with its captured state.
class StopHandler(private val stopped: Boolean, private val haptics: Haptics, private val player: ExoPlayer?, private val chunks: MutableList<File>, private val playing: MutableState<Boolean>, private val flipAfterStop: MutableState<Boolean>, private val reviewAfterStop: MutableState<Boolean>, private val boundTick: MutableIntState) : () -> Unit {
    override fun invoke() {
        // stopped is a plain Boolean fixed at construction, while the MutableState fields are read
        // when the handler runs.
        handleStop(stopped, haptics, player, chunks, playing, flipAfterStop, reviewAfterStop, boundTick)
    }
}
