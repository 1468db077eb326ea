package com.nordenia.network

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import com.nordenia.network.data.Api
import com.nordenia.network.ui.vibeText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull

// The poll's latest banner, until the status pill takes it.
internal val pollBanner = mutableStateOf<String?>(null)

// Hands each banner of the poll to the status pill.
internal suspend fun showPollBanners(show: (String?) -> Unit) {
    snapshotFlow { pollBanner.value }.filterNotNull().collect {
        show(it)
        pollBanner.value = null
    }
}

// Notification polling: shows new notifications as a banner and pings presence
// every 20 seconds.
internal suspend fun pollNotifications(banner: MutableState<String?>) {
    // First poll only baselines the seen set; afterwards show new unread
    // followed_post/dm_message notifications.
    val seen = mutableSetOf<String>()
    var first = true
    while (true) {
        // A failed fetch shows no banner and keeps the previous seen set and first flag.
        val notes = runCatching { Api.notifications() }.getOrNull()
        if (notes != null) {
            if (!first) {
                // At most one banner per poll: the first match wins.
                val hit = notes.firstOrNull {
                    it.id !in seen && !it.read &&
                        (it.kind == "followed_post" || it.kind == "dm_message")
                }
                if (hit != null) {
                    banner.value = vibeText(
                        listOf(hit.title, hit.body).filter { it.isNotBlank() }.joinToString(". "),
                    )
                }
            }
            // Seen is replaced, not merged, so only ids from the latest response count as seen.
            seen.clear()
            seen.addAll(notes.map { it.id })
            first = false
        }
        // Presence is pinged even when the notification fetch failed.
        Api.pingPresence()
        delay(20_000)
    }
}
