package com.nordenia.network.ui

import androidx.compose.runtime.MutableState

suspend fun submitComment(
    edit: com.nordenia.network.data.Comment?,
    parent: String?,
    body: String,
    errorState: MutableState<String?>,
    textState: MutableState<String>,
    post: com.nordenia.network.data.Post,
    repliesState: MutableState<Map<String, List<com.nordenia.network.data.Comment>>>,
    commentsState: MutableState<List<com.nordenia.network.data.Comment>?>
) {
    // A failed save shows its message and puts the body back; the reloads below still run either
    // way.
    runCatching {
        if (edit != null) com.nordenia.network.data.Api.editComment(edit.id, body)
        else com.nordenia.network.data.Api.addComment(post.id, body, parent)
    }.onFailure {
        errorState.value = it.message
        // Put the submitted text back into the input.
        textState.value = body
    }

    // For a new reply, the parent's thread is fetched again; if that fetch fails, the thread keeps
    // what it already shows.
    parent?.let { pid ->
        repliesState.value = repliesState.value + (pid to runCatching { com.nordenia.network.data.Api.replies(pid) }.getOrElse { repliesState.value[pid].orEmpty() })
    }
    // Reload every reply thread that contains the edited comment.
    val nextMap = repliesState.value.mapValues { (pid, old) ->
        if (edit != null && old.any { it.id == edit.id }) {
            // If this reload fails, the thread keeps its old list.
            runCatching { com.nordenia.network.data.Api.replies(pid) }.getOrElse { old }
        } else old
    }
    repliesState.value = nextMap
    loadComments(post, commentsState, errorState)
}
