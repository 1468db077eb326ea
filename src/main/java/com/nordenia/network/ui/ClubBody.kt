/*
 * Renders a club's body as a blank box for non-members, a loader until items are ready, an empty
 * state, or a lazy list. Voices and posts are merged into ClubCell values and sorted by their
 * time, then listed ahead of pending uploads and sends. The mediaMenu state is handed to each
 * ClubCellItem; while it holds a cell, a context menu is shown here, and dismissing sets it back
 * to null. Transcript text is looked up in MediaTranscripts by a per-cell id.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.nordenia.network.data.Api
import com.nordenia.network.data.Post
import com.nordenia.network.data.PendingSend
import com.nordenia.network.data.PendingUpload

// One club's cells in time order — voice moments woven with any reposted
// videos — followed by the pending uploads and sends.
@Composable
internal fun ClubBody(
    shownVoices: List<Api.ClubVoice>,
    shownPosts: List<Post>,
    club: Api.Club,
    scope: SubcomposeMeasureScope,
    topPx: Int,
    clubUploads: List<PendingUpload>,
    clubSends: List<PendingSend>,
    needle: String,
    haptic: Haptics,
    mediaMenu: MutableState<ClubCell?>,
    ctx: Context,
    itemsReady: MutableState<Boolean>,
    id: String,
    onOpen: (List<Post>, Int) -> Unit,
    onRecord: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Built before the branch so the empty check and the list see the same cells. sortedBy is
        // stable, so a voice and a video both at 5 keep the voice first.
        val cells = (shownVoices.map { ClubCell.Voice(it) } +
            shownPosts.map { ClubCell.Video(it) })
            .sortedBy { it.at }
        when {
            // Membership is checked before readiness, so a non-member never sees the loader.
            !club.member -> Box(Modifier.fillMaxSize())
            // topPx is converted with the scope's density so the loader starts below the header.
            !itemsReady.value -> SanityLoader(
                Modifier.fillMaxSize().padding(top = with(scope) { topPx.toDp() }, bottom = navHeight))
            // Pending uploads count as content — a first voice note sending over
            // a slow line isn't "No experiences yet"; it's on its way.
            cells.isEmpty() && clubUploads.isEmpty() && clubSends.isEmpty() -> EmptyState(
                "tent-tree",
                if (needle.isBlank()) "No experiences yet" else "No matches",
                Modifier.fillMaxSize().padding(top = with(scope) { topPx.toDp() }, bottom = navHeight + 52.dp),
                if (needle.isBlank()) onRecord else null)
            else -> {
                // Read once here and passed to every cell item.
                val me = Session.me
                val listState = rememberLazyListState()
                // pending uploads sit AFTER the bubbles — the club's newest, always.
                val rows = cells.size + clubUploads.size + clubSends.size
                // Re-run whenever the row count changes.
                LaunchedEffect(rows) { listState.clampScroll(rows) }
                // The context menu for the picked cell: transcribe, copy a
                // transcript, or open a reposted video as a post.
                mediaMenu.value?.let { cell ->
                    val clip = LocalClipboardManager.current
                    // Video ids get a "post-" prefix, keeping them apart from voice ids in the
                    // shared MediaTranscripts maps.
                    val cellId = when (cell) {
                        is ClubCell.Voice -> cell.voice.id
                        is ClubCell.Video -> "post-${cell.post.id}"
                    }
                    // Cached text wins. A voice falls back to its own transcript only if it is not
                    // blank; a video has no fallback, so its text stays null until cached.
                    val text = MediaTranscripts.text[cellId]
                        ?: (cell as? ClubCell.Voice)?.voice?.transcript
                            ?.takeIf { it.isNotBlank() }
                    // Status messages are not treated as a transcript: anything ending in "yet."
                    // plus the two failure messages. After "No speech found." real is null, so
                    // Transcribe is offered again.
                    val real = text?.takeIf {
                        !it.endsWith("yet.") && it != "No speech found." &&
                            it != "Couldn't transcribe this one."
                    }
                    val isVideo = cell is ClubCell.Video
                    StudioContextMenu(
                        label = if (isVideo) "Video" else "Voice note",
                        items = buildList {
                            // A missing busy entry counts as idle because of != true. With no real
                            // text and a job running, neither Transcribe nor Copy appears.
                            if (real == null && MediaTranscripts.busy[cellId] != true) add(
                                MenuItem("transcribe", "Transcribe", "file-text") {
                                    // A voice goes through request with both a transcribe call and
                                    // a club transcript lookup; a video is read by its post id.
                                    when (cell) {
                                        is ClubCell.Voice -> MediaTranscripts.request(
                                            cellId, { transcribeVoice(cell) },
                                            { clubVoiceTranscript(id, cell) })
                                        is ClubCell.Video ->
                                            MediaTranscripts.readPost(cellId, cell.post.id)
                                    }
                                })
                            // Only a real transcript is copied, so Copy and Transcribe never
                            // appear together.
                            if (real != null) add(MenuItem("copy", "Copy transcript", "copy") {
                                clip.setText(AnnotatedString(real))
                            })
                            // Only reposted videos can open as a post.
                            if (cell is ClubCell.Video) add(
                                MenuItem("open", "Open as post", "play") {
                                    // Ordered by publishedAt rather than by cell order. If the
                                    // post is not found, indexOf gives -1, which becomes 0, so the
                                    // first post opens.
                                    val list = shownPosts.sortedBy { it.publishedAt }
                                    onOpen(list, list.indexOf(cell.post).coerceAtLeast(0))
                                })
                        },
                        onDismiss = { mediaMenu.value = null },
                    )
                }
                // The top padding clears the header and the bottom padding clears the navigation
                // bar.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(start = 12.dp, top = with(scope) { topPx.toDp() },
                        end = 12.dp, bottom = navHeight + 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keyed rows keep each item's state attached to its cell when the order
                    // changes.
                    items(cells.size, key = { cells[it].key }) { i ->
                        ClubCellItem(cells, i, me, haptic, mediaMenu)
                    }
                    // Uploads are keyed by their own id, one row per pending upload.
                    items(clubUploads.size, key = { clubUploads[it].id }) { i ->
                        PendingUploadItem(clubUploads, i, ctx)
                    }
                    // Pending sends come last.
                    items(clubSends.size, key = { clubSends[it].id }) { i ->
                        PendingSendItem(clubSends, i)
                    }
                }
            }
        }
    }
}
