/*
 * Fills a lazy list with one item per comment, each drawn by CommentItemContent with the same
 * shared reply, edit, menu and replies state.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Comment
import kotlinx.coroutines.CoroutineScope

/**
 * Being a function of LazyListScope, an instance can be passed directly as a LazyColumn's content.
 */
internal class CommentListContent(private val comments: List<Comment>, private val onProfile: (String) -> Unit, private val scope: CoroutineScope, private val replies: MutableState<Map<String, List<Comment>>>, private val replyTo: MutableState<Comment?>, private val editing: MutableState<Comment?>, private val menuFor: MutableState<Comment?>) : (LazyListScope) -> Unit {
    /**
     * Items carry no key, so they are keyed by position; the index passed on is the comment's
     * index in comments.
     */
    override fun invoke(listScope: LazyListScope) { listScope.items(comments.size) { CommentItemContent(comments, onProfile, scope, replyTo, editing, menuFor, replies)(this, it) } }
}
