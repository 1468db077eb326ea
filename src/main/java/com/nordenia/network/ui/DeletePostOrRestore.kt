/*
 * Deletes a post on the server and, if the request throws, puts the profile back as it was.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.Post
import com.nordenia.network.data.Profile

private suspend fun deletePostOrRestore(post: Post, before: Profile, profile: MutableState<Profile>, error: MutableState<String?>) {
    // runCatching also catches cancellation, so any throw restores before and stores the message,
    // which may be null.
    runCatching { Api.deletePost(post.id) }.onFailure { profile.value = before; error.value = it.message }
}
