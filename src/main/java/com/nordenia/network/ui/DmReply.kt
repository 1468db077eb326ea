package com.nordenia.network.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.nordenia.network.data.Api

// App-wide observable map of DM messages being replied to.
object DmReply {
    /**
     * Writes to this snapshot map recompose every composable reading it.
     */
    val map: SnapshotStateMap<String, Api.SanityMessage> = mutableStateMapOf<String, Api.SanityMessage>()
}
