/*
 * Callback that stores its comment in the shared menuFor state, replacing any earlier value.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Comment

internal class OpenCommentMenu(private val comment: Comment, private val menuFor: MutableState<Comment?>) : () -> Unit { override fun invoke(): Unit { menuFor.value = comment } }
