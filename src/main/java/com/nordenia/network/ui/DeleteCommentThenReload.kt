package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.Comment
import com.nordenia.network.data.Post

// Deletes a comment (a failed delete is ignored), drops the cached replies of its
// parent thread when it was a reply, and reloads the comment list.
internal suspend fun deleteCommentThenReload(
    parentId: String?,
    c: Comment,
    replies: MutableState<Map<String, List<Comment>>>,
    post: Post,
    comments: MutableState<List<Comment>?>,
    loadError: MutableState<String?>,
) {
    // A failed delete is swallowed, and the list is still reloaded.
    runCatching { Api.deleteComment(c.id) }
    // A new map is assigned so readers recompose. This is skipped when parentId is the deleted
    // comment itself.
    if (parentId != null && parentId != c.id) replies.value = replies.value - parentId
    loadComments(post, comments, loadError)
}
