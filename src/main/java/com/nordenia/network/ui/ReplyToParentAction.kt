/*
 * Invoked as a plain callback, it makes [comment] the reply target and clears any comment being
 * edited.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Comment

/**
 * Clearing editing leaves only the reply set after this runs, never both.
 */
internal class ReplyToParentAction(private val comment: Comment, private val replyTo: MutableState<Comment?>, private val editing: MutableState<Comment?>) : () -> Unit { override fun invoke() { replyTo.value = comment; editing.value = null } }
