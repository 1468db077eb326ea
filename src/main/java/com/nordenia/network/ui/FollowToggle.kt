/*
 * Toggles an author's connection through Api, publishing the new status in link and restoring the
 * old status on any exception.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState

import com.nordenia.network.data.Api
import com.nordenia.network.data.Author

/** Follow/unfollow toggle for a given author. */
internal suspend fun toggleFollow(was: String, author: Author, link: MutableState<String>) {
    try {
        // "connected" and "out" remove the link; any other status sends a request.
        val status = if (was == "connected" || was == "out") {
            Api.removeConnection(author.username); author.following = false; "none"
        } else {
            Api.requestConnection(author.username).also { author.following = it == "connected" }
        }
        link.value = status
    } catch (_: Throwable) { link.value = was; author.following = was == "connected" }
}
