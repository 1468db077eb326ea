/*
 * A callback that, on each call, launches a coroutine in the held scope to load replies for one
 * comment.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadRepliesAction(private val scope: CoroutineScope, private val comment: Comment, private val replies: MutableState<Map<String, List<Comment>>>) : () -> Unit { override fun invoke() { scope.launch { loadReplies(comment, replies) } } }
