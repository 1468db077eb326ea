/*
 * Like OpenCommentMenu but for a reply: invoking it sets menuFor to that reply.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Comment

internal class OpenMenuFromReplies(private val reply: Comment, private val menuFor: MutableState<Comment?>) : () -> Unit { override fun invoke() { menuFor.value = reply } }
