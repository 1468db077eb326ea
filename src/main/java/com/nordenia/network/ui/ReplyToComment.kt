/*
 * Callback setting replyTo to its comment and clearing editing, so afterwards only replyTo holds a
 * comment.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Comment

internal class ReplyToComment(private val comment: Comment, private val replyTo: MutableState<Comment?>, private val editing: MutableState<Comment?>) : () -> Unit { override fun invoke(): Unit { replyTo.value = comment; editing.value = null } }
