package com.nordenia.network.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Known chat senders, by key.
object ChatPeople {
    /**
     * Compose state map, so readers recompose when a sender is added or replaced.
     */
    val map: SnapshotStateMap<String, ChatSender> = mutableStateMapOf<String, ChatSender>()

    // Keys already looked up, so each is only asked once.
    val asked: MutableSet<String> = mutableSetOf<String>()
}
