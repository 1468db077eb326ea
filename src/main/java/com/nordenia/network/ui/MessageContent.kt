/*
 * Renders one sanity message row of a lazy list by index and passes reply, video and delete
 * callbacks to SanityCard. Deleting runs in the given coroutine scope. On success it removes the
 * message from the shared messages state, and on failure it puts the exception's message into the
 * error state.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nordenia.network.data.Api
import kotlinx.coroutines.launch

private class MessageContent(
    val items: List<Api.SanityMessage>,
    val replyTo: Api.SanityMessage?,
    val replyKey: String,
    val scope: kotlinx.coroutines.CoroutineScope,
    val context: Context,
    val conversationId: MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    val messages: MutableState<List<Api.SanityMessage>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // An index outside items throws.
        val message = items[i]
        SanityCard(
            message = message,
            conversationId = conversationId.value,
            quoted = replyTo?.id == message.id,
            onReply = remember(replyKey, message) { SanityReplyAction(message, replyKey) },
            onPost = remember(message, scope, context) { SanityVideoAction(message, scope, context, error) },
            onDelete = remember(scope, message) {
                {
                    // The delete runs in scope, so the click handler returns without waiting for
                    // it.
                    scope.launch {
                        val result = runCatching { Api.deleteSanityMessage(message.id) }
                        if (result.isSuccess) messages.value = messages.value.filter { it.id != message.id }
                        result.exceptionOrNull()?.let { error.value = it.message }
                    }
                    // Without this Unit, the lambda would return the launched Job instead of Unit.
                    Unit
                }
            },
        )
    }
}
