package com.nordenia.network.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.nordenia.network.data.Api

// App-wide observable map of DM messages being replied to.
object DmReply {
    /**
     * Writes to this snapshot map recompose every composable reading it. Keys are lowercased
     * usernames. Both the thread screen and the nav buttons lowercase them before reading or
     * writing, so they share one entry.
     */
    val map: SnapshotStateMap<String, Api.SanityMessage> = mutableStateMapOf<String, Api.SanityMessage>()
}
