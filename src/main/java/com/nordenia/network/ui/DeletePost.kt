package com.nordenia.network.ui

import com.nordenia.network.data.Api
import com.nordenia.network.data.Post

/** Tries to delete a post, then reports it only on success. */
internal suspend fun deletePost(post: Post, onRemoved: (String) -> Unit) {
    // Any thrown error counts as failure, and onRemoved is skipped silently.
    val ok = runCatching { Api.deletePost(post.id) }.isSuccess
    if (ok) onRemoved(post.id)
}
