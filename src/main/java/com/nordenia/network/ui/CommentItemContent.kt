/*
 * Renders one row of a lazy comment list through the class's invoke operator. The row shows the
 * top-level comment's bubble, a tap link to its replies while none are cached, and any cached
 * replies indented beneath. Every action writes into MutableState holders that the caller shares,
 * and replies are looked up by comment id. Once an entry exists for that id, recomposition
 * replaces the link with the replies.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Comment
import kotlinx.coroutines.CoroutineScope

// One entry of the comments list: the comment itself, a "View N replies" link while its
// replies are not loaded yet, and the loaded replies indented below it. Replying to a
// nested reply targets the top-level comment.
internal class CommentItemContent(
    private val items: List<Comment>,
    private val onProfile: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val replyTo: MutableState<Comment?>,
    private val editing: MutableState<Comment?>,
    private val menuFor: MutableState<Comment?>,
    private val replies: MutableState<Map<String, List<Comment>>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val comment = items[index]
        Bubble(
            comment, onProfile,
            remember(comment) { ReplyToComment(comment, replyTo, editing) },
            remember(comment) { OpenCommentMenu(comment, menuFor) },
        )
        // Any cached entry hides the link, even an empty list. A replyCount of 1 reads "View 1
        // reply".
        if (comment.replyCount > 0 && replies.value[comment.id] == null) {
            Text(
                "View ${comment.replyCount} ${if (comment.replyCount == 1) "reply" else "replies"}",
                Modifier.padding(start = 44.dp, top = 4.dp)
                    .tap { LoadRepliesAction(coroutineScope, comment, replies)() },
                color = Brand.accent,
                fontSize = 12.sp,
            )
        }
        replies.value[comment.id]?.forEach { reply ->
            Box(Modifier.padding(start = 32.dp, top = 6.dp)) {
                // The reply callback is remembered on the parent comment, so replying here targets
                // the thread's top-level comment. The menu opens for the reply itself.
                Bubble(
                    reply, onProfile,
                    remember(comment) { ReplyToParentAction(comment, replyTo, editing) },
                    remember(reply) { OpenMenuFromReplies(reply, menuFor) },
                )
            }
        }
    }
}
