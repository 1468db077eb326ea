package com.nordenia.network.ui

import android.media.MediaRecorder
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.nordenia.network.data.Api
import java.io.File

// App-wide observable map of DM messages being replied to.
object DmReply {
    /**
     * Writes to this snapshot map recompose every composable reading it. Keys are lowercased
     * usernames. Both the thread screen and the nav buttons lowercase them before reading or
     * writing, so they share one entry.
     */
    val map: SnapshotStateMap<String, Api.SanityMessage> = mutableStateMapOf<String, Api.SanityMessage>()

    /** The voice note the nav buttons are recording (recorder and file), keyed and shared the same way. */
    val voice: SnapshotStateMap<String, Pair<MediaRecorder, File>> = mutableStateMapOf()

    /** The open thread screen's microphone permission launcher, which the nav buttons launch. */
    val mic = mutableMapOf<String, ActivityResultLauncher<String>>()
}
