/*
 * Shows a post's comments in a full-height bottom sheet, with a composer for new comments, replies
 * and edits, and a long-press menu for each comment. CommentsSheet keeps the top-level list, a map
 * of reply lists keyed by parent id, and the composer mode in remembered state that the list rows
 * and the menu also write. loadComments fills the list when the post changes and after each
 * successful send. New comments and deletes change local state before calling Api, edits only
 * after Api succeeds, and failures store their message in loadError. Bubble draws one comment and
 * turns a sideways swipe into a reply and a long press into the menu.
 */
package com.nordenia.network.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Api
import com.nordenia.network.data.Comment
import com.nordenia.network.data.Post
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsSheet(post: Post, onDismiss: () -> Unit, onProfile: (String) -> Unit) {
    // Send and delete run in coroutines from this scope, so they keep running across
    // recompositions while the sheet is shown.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The list rows write into these same state holders.
    val commentsState = remember { mutableStateOf<List<Comment>?>(null) }
    var comments by commentsState
    val repliesState = remember { mutableStateOf(mapOf<String, List<Comment>>()) }
    var replies by repliesState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    var draft by remember { mutableStateOf("") }
    val replyToState = remember { mutableStateOf<Comment?>(null) }
    var replyTo by replyToState
    val editingState = remember { mutableStateOf<Comment?>(null) }
    var editing by editingState
    val menuCommentState = remember { mutableStateOf<Comment?>(null) }
    var menuComment by menuCommentState

    // Local shorthand for reloading the top-level list into the same state holders, used on first
    // show, after a send and after a failed delete.
    suspend fun load() = loadComments(post, commentsState, loadErrorState)

    // Keyed on post.id, so the load runs again when the post changes; the state is not reset to
    // null first, so the earlier list stays visible until the new result arrives.
    LaunchedEffect(post.id) { load() }

    // skipPartiallyExpanded opens the sheet at full height in one step; dragHandle = null leaves
    // no handle bar above the title.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Brand.panel,
        dragHandle = null,
    ) {
        Column(Modifier.fillMaxWidth().statusBarsPadding()) {
            Text(
                "Comments",
                color = Brand.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            Divider(color = Brand.line)

            // ── Bubbles ─────────────────────────────────
            val rows = comments
            // weight with fill = false lets the list shrink to its content but never take more
            // than the space left, so the composer below stays on screen.
            LazyColumn(
                Modifier.weight(1f, fill = false),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Null means the first load has not finished; an empty list means there are no
                // comments, or the load failed with nothing cached.
                when {
                    rows == null -> item {
                        Text("Loading…", color = Brand.textMuted, modifier = Modifier.padding(8.dp))
                    }

                    rows.isEmpty() -> item {
                        Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("No comments yet", color = Brand.text, fontWeight = FontWeight.SemiBold)
                            // The error note appears only in the empty case; when rows exist, a
                            // failed refresh shows no message here.
                            if (loadError != null) Text("Couldn't refresh — showing what's cached", color = Brand.textMuted, fontSize = 12.sp)
                        }
                    }

                    // One lazy item per comment, holding its bubble, its replies link and the
                    // replies once loaded.
                    else -> CommentListContent(rows, onProfile, scope, repliesState, replyToState, editingState, menuCommentState)(this)
                }
            }

            // ── Composer ────────────────────────────────
            Divider(color = Brand.line)
            Column(Modifier.fillMaxWidth().imePadding().navigationBarsPadding().padding(12.dp)) {
                // Delegated state can't be smart-cast, so the targets are copied into locals; the
                // send lambda then captures the targets as they were at this composition, even if
                // the user changes mode while a request is running.
                val editTarget = editing
                val replyTarget = replyTo
                // Edit mode wins over reply mode whenever both are set.
                if (editTarget != null) {
                    Text("Editing a comment", color = Brand.textMuted, fontSize = 12.sp)
                } else if (replyTarget != null) {
                    Text("Replying to @${replyTarget.username}", color = Brand.textMuted, fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The cancel button clears both modes but keeps whatever text is in the draft.
                    if (editTarget != null || replyTarget != null) {
                        Box(
                            Modifier.size(34.dp).clip(CircleShape).background(Brand.surface2).tap { editing = null; replyTo = null },
                            contentAlignment = Alignment.Center,
                        ) { Lucide("x", 16.dp, Brand.text) }
                        Spacer(Modifier.width(8.dp))
                    } else {
                        StudioAvatar(Session.avatarUrl, Session.displayName, Session.username, 34.dp)
                        Spacer(Modifier.width(8.dp))
                    }

                    BasicTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(CircleShape)
                            .background(Brand.surface2)
                            .border(1.dp, Brand.line, CircleShape)
                            .padding(horizontal = 14.dp),
                        textStyle = TextStyle(color = Brand.text, fontSize = 15.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(Brand.accent),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder follows the same priority as the label above:
                                // edit, then reply, then a plain new comment.
                                if (draft.isEmpty()) Text(
                                    when {
                                        editTarget != null -> "Edit comment"
                                        replyTarget != null -> "Reply…"
                                        else -> "Add a comment"
                                    },
                                    color = Brand.textFaint,
                                    fontSize = 15.sp,
                                    maxLines = 1,
                                )
                                inner()
                            }
                        },
                    )

                    Spacer(Modifier.width(8.dp))

                    // A draft of only spaces counts as empty; editing needs no sign-in check,
                    // while a new comment or reply needs Session.signedIn.
                    val canSend = draft.trim().isNotEmpty() &&
                        if (editTarget != null) true else Session.signedIn
                    Box(
                        Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(if (canSend) Color.White else Brand.surface3)
                            .tap(enabled = canSend) {
                                // The trimmed text is read before launching because the draft is
                                // cleared before the request finishes.
                                val body = draft.trim()
                                scope.launch {
                                    if (editTarget != null) {
                                        // For a sample post the edit is not sent, and the composer
                                        // stays in edit mode with its text.
                                        if (post.sample) return@launch
                                        runCatching { Api.editComment(editTarget.id, body) }
                                            .onSuccess {
                                                // The local copy changes only after the server
                                                // accepts the edit, in the list or in a reply thread.
                                                comments = comments?.map { c ->
                                                    if (c.id == editTarget.id) c.copy(body = body) else c
                                                }
                                                replies = replies.mapValues { (_, list) ->
                                                    list.map { c -> if (c.id == editTarget.id) c.copy(body = body) else c }
                                                }
                                                // Edit mode and draft are cleared only on success;
                                                // on failure they stay, so the same edit can be sent
                                                // again.
                                                editing = null
                                                draft = ""
                                            }
                                            .onFailure { loadError = it.message }
                                    } else {
                                        // Snapshot of the top-level list; a null list is treated
                                        // as empty so the first comment can still be appended.
                                        val list = comments ?: emptyList()
                                        // The random local id lets the failure path remove exactly
                                        // this entry later; parentId is the reply target's id, or
                                        // null for a top-level comment.
                                        val optimistic = Comment(
                                            id = "local-${UUID.randomUUID()}",
                                            body = body,
                                            displayName = Session.displayName,
                                            username = Session.username!!,
                                            avatarUrl = null,
                                            createdAt = System.currentTimeMillis(),
                                            mine = true,
                                            replyCount = 0,
                                            parentId = replyTarget?.id,
                                        )
                                        // A reply is appended to its target's thread, creating the
                                        // thread if none is loaded; a top-level comment goes to
                                        // the end of the main list.
                                        if (replyTarget != null) {
                                            replies = replies + (
                                                replyTarget.id to ((replies[replyTarget.id] ?: emptyList()) + optimistic)
                                                )
                                        } else {
                                            comments = list + optimistic
                                        }
                                        // Draft and reply target are cleared before the request,
                                        // so on failure the typed text is not restored.
                                        draft = ""
                                        replyTo = null
                                        runCatching {
                                            // The parent id is null for a top-level comment and
                                            // the reply target's id otherwise.
                                            Api.addComment(post.id, body, replyTarget?.id ?: optimistic.parentId)
                                        }.onSuccess {
                                            // The server's copies, with their real ids, take the
                                            // local entry's place.
                                            if (replyTarget != null) loadReplies(replyTarget, repliesState)
                                            // The top-level list is reloaded after every
                                            // successful send, replies included, after that reply
                                            // thread has been refreshed.
                                            load()
                                        }.onFailure {
                                            // Only the optimistic entry is removed, found by its
                                            // local id, from the list it was added to; other
                                            // entries stay.
                                            if (replyTarget != null) {
                                                replies = replies + (
                                                    replyTarget.id to ((replies[replyTarget.id] ?: emptyList()).filter { ct -> ct.id != optimistic.id })
                                                    )
                                            } else {
                                                comments = comments?.filter { ct -> ct.id != optimistic.id }
                                            }
                                            loadError = it.message
                                        }
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Lucide("arrow-up", 16.dp, if (canSend) Color.Black else Brand.textFaint)
                    }
                }
            }
        }
    }

    // Copied to a local so the menu code can use it as non-null.
    val mc = menuComment
    if (mc != null) {
        // Resolves the top-level comment the selected one belongs to: a top-level "a" gives "a", a
        // reply stored under replies["a"] also gives "a", and a comment found in neither gives
        // null.
        val parentId: String? = comments?.firstOrNull { it.id == mc.id }?.id
            ?: replies.entries.firstOrNull { (_, v) -> v.any { it.id == mc.id } }?.key

        val items = buildList {
            add(MenuItem("reply", "Reply", "reply") {
                // Replying to a reply targets its top-level parent, so threads stay one level
                // deep; if no parent is found, the selected comment itself is the target.
                replyTo = comments?.firstOrNull { it.id == parentId } ?: mc
                editing = null
            })
            add(MenuItem("copy", "Copy", "copy") { clipboard.setText(AnnotatedString(mc.body)) })
            // Edit and delete are offered only for the user's own comments; editing loads the body
            // into the draft and leaves reply mode.
            if (mc.mine) add(MenuItem("edit", "Edit", "square-pen") {
                editing = mc
                replyTo = null
                draft = mc.body
            })
            if (mc.mine) add(MenuItem("delete", "Delete", "trash-2", destructive = true) {
                scope.launch {
                    // Removal is local first: a top-level comment, or one with no known parent, is
                    // dropped from the main list and from every reply thread, while a reply is
                    // dropped only from its parent's thread.
                    if (parentId == null || parentId == mc.id) {
                        comments = comments?.filter { it.id != mc.id }
                        replies = replies.mapValues { (_, list) -> list.filter { c -> c.id != mc.id } }
                    } else {
                        replies = replies + (parentId to ((replies[parentId] ?: emptyList()).filter { c -> c.id != mc.id }))
                    }
                    // Sample posts are only changed locally; on a server failure the error is
                    // stored and the top-level list is reloaded, while reply threads are not
                    // reloaded.
                    if (!post.sample) runCatching { Api.deleteComment(mc.id) }
                        .onFailure { loadError = it.message; load() }
                }
            })
        }

        // Dismissing the menu clears the selection, which removes the menu on the next
        // composition.
        StudioContextMenu(title = "Comment", items = items, onDismiss = { menuComment = null })
    }
}

/**
 * Takes the state holders rather than returning values, so CommentsSheet and its callers share one
 * list and one error slot.
 */
internal suspend fun loadComments(post: Post, comments: MutableState<List<Comment>?>, loadError: MutableState<String?>) {
    // Sample posts never hit the network; they always show an empty list and leave any error
    // untouched.
    if (post.sample) { comments.value = emptyList(); return }
    runCatching { Api.comments(post.id) }
        .onSuccess { comments.value = it; loadError.value = null }
        .onFailure { loadError.value = it.message; comments.value = comments.value ?: emptyList() }
}

/**
 * Message bubble for one comment. Own comments sit on the right in the
 * accent colour; others show an avatar and the author's name.
 * Swiping sideways past the threshold replies; a long press opens the menu.
 */
@Composable
internal fun Bubble(comment: Comment, onProfile: (String) -> Unit, onReply: () -> Unit, onMenu: () -> Unit) {
    val mine = comment.mine
    val scope = rememberCoroutineScope()
    // Horizontal offset of the bubble in pixels, driven by drags and settled when the finger
    // lifts.
    val dx = remember { Animatable(0f) }
    val haptics = rememberHaptics()
    val density = LocalDensity.current
    // The swipe threshold is 64dp in pixels, for example 128px at a density of 2.0.
    val threshold = with(density) { 64.dp.toPx() }

    Box(Modifier.fillMaxWidth()) {
        // Icon opacity grows with the drag: at a 128px threshold, a 64px offset gives alpha 0.5,
        // and any offset at or past the threshold gives 1.
        val progress = (abs(dx.value) / threshold).coerceIn(0f, 1f)
        // The reply icon appears on the side the bubble moved away from: a rightward drag shows it
        // at the start edge.
        if (dx.value != 0f) {
            Lucide(
                "reply",
                18.dp,
                Brand.accent.copy(alpha = progress),
                Modifier
                    .align(if (dx.value > 0f) Alignment.CenterStart else Alignment.CenterEnd)
                    .padding(horizontal = 8.dp),
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(dx.value.roundToInt(), 0) }
                .pointerInput(comment.id) {
                    // Either direction triggers a reply, because both the release check and the
                    // icon use the absolute offset.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val reached = abs(dx.value) >= threshold
                            scope.launch { settleBubbleOffset(dx) }
                            if (reached) {
                                haptics.tick()
                                onReply()
                            }
                        },
                        onDragCancel = { scope.launch { resetBubbleOffset(dx) } },
                        onHorizontalDrag = { change, drag ->
                            change.consume()
                            scope.launch { snapSwipeOffset(dx, (dx.value + drag).coerceIn(-threshold, threshold)) }
                        },
                    )
                }
                .pointerInput(comment.id) { detectTapGestures(onLongPress = { haptics.long(); onMenu() }) },
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Other people's comments get an avatar that opens the author's profile by username;
            // own comments leave that space empty and align right.
            if (!mine) {
                StudioAvatar(
                    comment.avatarUrl,
                    comment.displayName,
                    comment.username,
                    32.dp,
                    Modifier.tap { onProfile(comment.username) },
                )
                Spacer(Modifier.width(8.dp))
            }

            // Bubbles are capped at 280dp wide so long text wraps instead of filling the row.
            Column(
                Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (mine) Brand.accent else Brand.surface2)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // The author name is shown only on other people's bubbles.
                if (!mine) {
                    Text(
                        comment.displayName,
                        color = Brand.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    comment.body,
                    color = if (mine) Brand.onAccent else Brand.text,
                    fontSize = 15.sp,
                )
            }
        }
    }
}
