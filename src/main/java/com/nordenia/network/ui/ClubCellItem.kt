/*
 * renders the club cell at index as a chat bubble inside an animated Box, branching on whether the
 * cell is a voice note or a video post. Each branch works out whether the cell is mine, builds the
 * sender, time and transcript, and passes a long-press handler. mediaMenu is state shared with the
 * caller: a long-press fires a long haptic and stores the pressed cell there, which is how the
 * cell reaches the media menu.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.nordenia.network.data.Me

/** a club media cell (voice note or video) as a chat bubble; long-press opens the media menu. */
@Composable
internal fun LazyItemScope.ClubCellItem(
    cells: List<ClubCell>,
    index: Int,
    me: Me?,
    haptic: Haptics,
    mediaMenu: MutableState<ClubCell?>,
) {
        val cell = cells[index]
        Box(Modifier.animateItem()) {
            when (cell) {
                is ClubCell.Voice -> {
                    // a non-null authorUsername is checked with Session.isMe, and only when that
                    // yields null does it fall back to comparing authorName, ignoring case, with
                    // me's displayName or username. For example, with no username, authorName
                    // "Ana" and displayName "ana", the bubble counts as mine; a blank name or a
                    // null me gives false.
                    val mine = cell.voice.authorUsername?.let(Session::isMe)
                        ?: (me != null && cell.voice.authorName.isNotBlank() &&
                            (cell.voice.authorName.equals(me.displayName, true) ||
                                cell.voice.authorName.equals(me.username, true)))
                    // a transcript from MediaTranscripts wins; without one, "Transcribing..."
                    // shows only while transcriptStatus is exactly "pending", and otherwise there
                    // is none.
                    ChatVoice(
                        sender = if (mine) meSender() else ChatSender(cell.voice.authorName, cell.voice.authorUsername, cell.voice.authorAvatar),
                        time = chatTime(cell.voice.createdAt),
                        url = cell.voice.url,
                        durationSec = cell.voice.durationSec,
                        transcript = MediaTranscripts.shown(cell.voice.id, cell.voice.transcript)
                            ?: if (cell.voice.transcriptStatus == "pending") "Transcribing..." else null,
                        onLongPress = remember(haptic, mediaMenu, cell) { { haptic.long(); mediaMenu.value = cell } },
                        mine = mine,
                    )
                }
                is ClubCell.Video -> {
                    val post = cell.post
                    // videos are mine only by a case-insensitive username match, with no Session
                    // check, so a null me is never mine.
                    val mine = me != null && post.author.username.equals(me.username, true)
                    // videoUrl is used when present, with hlsUrl as the fallback; the transcript
                    // lookup uses the key "post-" plus the post id.
                    ChatVideo(
                        sender = ChatSender(post.author.displayName, post.author.username, post.author.avatarUrl),
                        time = chatTime(post.publishedAt),
                        videoUrl = post.videoUrl ?: post.hlsUrl,
                        posterUrl = post.posterUrl,
                        onLongPress = remember(haptic, mediaMenu, cell) { { haptic.long(); mediaMenu.value = cell } },
                        mine = mine,
                        transcript = MediaTranscripts.shown("post-${post.id}", null),
                    )
                }
            }
        }
}
