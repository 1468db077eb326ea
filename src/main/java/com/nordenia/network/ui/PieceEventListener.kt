/*
 * Adapts a recording's event stream to a shared handler: it keeps the chunk list, target file and
 * screen state it was built with, and passes all of them plus each event to handleRecordEvent.
 */
package com.nordenia.network.ui

import androidx.camera.video.VideoRecordEvent
import androidx.compose.runtime.MutableState
import androidx.core.util.Consumer
import java.io.File

// Forwards recording events to the screen's shared handler together with its captured state.
class PieceEventListener(private val chunks: MutableList<File>, private val file: File, private val recording: MutableState<androidx.camera.video.Recording?>, private val paused: MutableState<Boolean>, private val flipAfterStop: MutableState<Boolean>, private val reviewAfterStop: MutableState<Boolean>, private val status: MutableState<String?>) : Consumer<VideoRecordEvent> {
    override fun accept(event: VideoRecordEvent) {
        // Holds no logic of its own, so changes to how events update state belong in
        // handleRecordEvent.
        handleRecordEvent(chunks, file, recording, paused, flipAfterStop, reviewAfterStop, status, event)
    }
}
