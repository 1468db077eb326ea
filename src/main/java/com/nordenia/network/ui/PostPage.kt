/*
 * Renders the feed's post pages. PostPage binds a shared ExoPlayer to one post while that page is
 * active: it swaps in the post's media and shows the poster until a frame renders. It polls the
 * playback position, which drives the transcript line and the watched-time and loop counters; the
 * counters are sent when the page stops being active. It also loads reactions and the emoji set,
 * and handles taps, reactions, comments, following, transcription and the reply or delete menu.
 * CreatorPager pages sideways through one creator's posts, all on the same player, and fetches
 * older posts by cursor when the last page is reached.
 */
package com.nordenia.network.ui

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.nordenia.network.R
import com.nordenia.network.data.Api
import com.nordenia.network.data.Author
import com.nordenia.network.data.Post
import com.nordenia.network.data.Presence
import com.nordenia.network.data.ReactionState
import com.nordenia.network.data.Transcript
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One post over the whole page: the video on [player] (playing while [active]), its author,
 * transcript, reactions and comments, and a menu to reply with a video or delete your own post.
 */
@Composable
fun PostPage(
    item: Post,
    player: ExoPlayer,
    active: Boolean,
    onProfile: (String) -> Unit,
    onRelate: (Post) -> Unit,
    topInset: PaddingValues,
    onDeleted: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // The direct video URL is preferred over the HLS one. If both are null, the play effect
    // returns early and only the poster shows.
    val url = item.videoUrl ?: item.hlsUrl
    // Decides whether delete appears in the menu, and is passed on to AuthorCard.
    val mine = Session.isMe(item.author.username)
    // Keyed on active as well as the post, so each time the page becomes active again the poster
    // returns until a fresh frame renders.
    val frame = remember(item.id, active) { Ref.BooleanRef() }
    val shownFrame = remember(item.id, active) { mutableStateOf(false) }
    // Plain refs rather than state: the counters change on every poll, but nothing draws them, so
    // writing them triggers no recomposition.
    val watched = remember(item.id) { Ref.LongRef() }
    val loops = remember(item.id) { Ref.IntRef() }
    val position = remember(item.id) { mutableDoubleStateOf(0.0) }
    // Starts from whether you already follow the author. toggleFollow writes the new value into
    // this holder.
    val link = remember(item.id) { mutableStateOf(if (item.author.following) "connected" else "none") }
    // Presence flags are keyed by lowercased username, so the lookup lowercases too. A missing
    // entry reads as offline.
    val online = Presence.flags.collectAsState().value[item.author.username.lowercase()] == true
    // Not keyed on the post, because Api.emojis takes no post and returns the same set for every
    // page.
    val emojis = remember { mutableStateOf<List<String>>(emptyList()) }
    val reactions = remember(item.id) { mutableStateOf<ReactionState?>(null) }
    val transcript = remember(item.id) { mutableStateOf<Transcript?>(null) }
    val transcribing = remember(item.id) { mutableStateOf(false) }
    val asked = remember(item.id) { mutableStateOf(false) }
    val comments = remember(item.id) { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<Post?>(null) }
    // Example: at position 3.4 with a line spanning 3.0..5.0, that line's text shows; between
    // lines the value is null. Because it is derived, readers recompose only when the chosen text
    // changes, not on every position update.
    val line by remember(item.id) { derivedStateOf { transcript.value?.lines?.firstOrNull { position.doubleValue in it.start..it.end }?.text } }

    // The surface shows once a frame of this post has rendered while playing.
    DisposableEffect(player, active) {
        // A disposable is returned even when no listener was added, since DisposableEffect must
        // always end with one.
        val listener = PostPagePlayerListener(frame, player, shownFrame)
        if (active) player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }

    // While in view the post plays and its watched time and loops are counted; leaving sends them.
    LaunchedEffect(item.id, active) {
        if (!active || url == null) return@LaunchedEffect
        // The media is set only when the player holds a different post, so returning to the same
        // post keeps its buffer and position.
        if (player.currentMediaItem?.mediaId != item.id) {
            player.setMediaItem(MediaItem.Builder().setMediaId(item.id).setUri(url).build())
            player.prepare()
        }
        player.play()
        // Every 250 ms the forward movement is added to watched. Example: last 9800 and now 200
        // counts one loop and adds only the 200 played since the restart.
        var last = player.currentPosition
        try {
            while (true) {
                delay(250)
                val now = player.currentPosition
                // Going back to the start is the next loop.
                if (now < last) { loops.element++; watched.element += now } else watched.element += now - last
                last = now
                position.doubleValue = now / 1000.0
            }
        } finally {
            // Another post on the same player may have taken it over already.
            if (player.currentMediaItem?.mediaId == item.id) player.pause()
            // The usual way to reach this block is cancellation, when the page stops being active
            // or the post changes. NonCancellable lets the report run anyway. Sample posts are
            // never reported.
            if (!item.sample) withContext(NonCancellable) { watchFeedPost(item, watched, loops) }
        }
    }

    // Loads once per post. Failures leave the empty or null defaults, so the emoji row simply
    // shows nothing.
    LaunchedEffect(item.id) {
        if (item.sample) return@LaunchedEffect
        // The counts come first, so the set shows only once a tap can't be overwritten by them.
        runCatching { Api.reactions(item.id) }.onSuccess { reactions.value = it }
        runCatching { Api.emojis() }.onSuccess { emojis.value = it }
    }

    // The sample-data demo can ask for the post menu to open.
    if (UiDemo.openMenu && active) LaunchedEffect(Unit) { openDemoMenu(menu) }

    // Reaction timestamps use the playback time in seconds only on the active page; on other pages
    // they are 0.
    fun at(): Double = if (active) player.currentPosition / 1000.0 else 0.0

    Box(
        Modifier.fillMaxSize().padding(topInset).padding(horizontal = feedVideoSide, vertical = feedVideoTopGap)
            .clip(RoundedCornerShape(22.dp)).background(Color.Black),
    ) {
        // The view is inflated without controls. update detaches the player from inactive pages,
        // so only the active page's surface shows the shared player's output.
        AndroidView(
            factory = { c -> (LayoutInflater.from(c).inflate(R.layout.sanity_player, null) as PlayerView).apply { useController = false } },
            update = { it.player = if (active) player else null },
            modifier = Modifier.fillMaxSize(),
        )
        // The poster covers the surface until the listener reports a rendered frame. With no
        // poster, the black background shows instead.
        if (!shownFrame.value && item.posterUrl != null) AsyncImage(item.posterUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // A tap pauses or plays, a double tap reacts with the first emoji, a long press opens the menu.
        Box(
            Modifier.fillMaxSize().pointerInput(item.id, active) {
                // The tap only acts while the page is active, so neighbouring pages can't pause or
                // start the shared player. A double tap reacts and then refetches the counts; if
                // either call fails, the counts stay as they were.
                detectTapGestures(
                    onTap = { if (active) { if (player.isPlaying) player.pause() else player.play() } },
                    onDoubleTap = {
                        val e = emojis.value.firstOrNull()
                        if (e != null) scope.launch {
                            runCatching { Api.react(item.id, e, at()); Api.reactions(item.id) }.onSuccess { reactions.value = it }
                        }
                    },
                    onLongPress = openMenuOnLongPress(haptics, item, menuFor),
                )
            },
        )

        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
                .padding(12.dp),
        ) {
            // The button hides the transcript when it is shown. Otherwise it launches
            // transcribePost with the holders that transcribePost fills.
            ContentCard(
                "Transcript",
                transcript.value?.text.orEmpty(),
                if (asked.value) "Hide" else "Transcribe",
                line,
                "No words in this one",
                transcribing.value,
                { if (asked.value) asked.value = false else scope.launch { transcribePost(transcribing, item, transcript, asked) } },
                Modifier.padding(bottom = 10.dp),
                asked.value,
            ) { Lucide("captions", 16.dp, Color.White) }
            // The current user is passed as an Author built from Session, with an empty username
            // when none is set.
            AuthorCard(
                item.author.avatarUrl, item.author.displayName, item.caption, item.relationCount, link.value,
                "@${item.author.username}", item.author, online,
                Author(Session.username.orEmpty(), Session.displayName, Session.avatarUrl, false), mine,
                onProfile, { onRelate(item) },
                { scope.launch { toggleFollow(link.value, item.author, link) } },
            )
            // The emoji set: a tap toggles yours at the video's time; each shows its count.
            val state = reactions.value
            // Example: if top lists an emoji with count 4 and mine contains it, the chip reads the
            // emoji then 4 on the accent colour. An emoji missing from top shows alone on the
            // translucent background.
            Row(Modifier.padding(top = 10.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                emojis.value.forEach { e ->
                    val count = state?.top?.firstOrNull { it.first == e }?.second ?: 0
                    val chosen = state?.mine?.contains(e) == true
                    Text(
                        if (count > 0) "$e $count" else e,
                        color = Color.White, fontSize = 14.sp,
                        modifier = Modifier.clip(RoundedCornerShape(999.dp))
                            .background(if (chosen) Brand.accent else Color.White.copy(alpha = 0.18f))
                            .tap {
                                haptics.tick()
                                // The time is read before launching, so the reaction is stamped at
                                // the moment of the tap rather than when the request runs.
                                val t = at()
                                scope.launch { runCatching { Api.toggleReaction(item.id, e, t) }.onSuccess { reactions.value = it } }
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.tap { comments.value = true }, verticalAlignment = Alignment.CenterVertically) {
                    Lucide("message-circle", 18.dp, Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text(if (item.commentCount > 0) "Comments · ${item.commentCount}" else "Comments", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.weight(1f))
                Lucide("ellipsis", 20.dp, Color.White, Modifier.tap { menu.value = true })
            }
        }
    }

    // The comments sheet is drawn outside the video box, so it isn't clipped to the rounded frame.
    if (comments.value) CommentsSheet(item, onDismiss = { comments.value = false }, onProfile = onProfile)

    // The menu opens from the ellipsis (menu) or from a long press (menuFor). Dismissing clears
    // both flags, and delete is offered only on your own posts.
    if (menu.value || menuFor.value != null) {
        val items = buildList {
            add(MenuItem("reply", "Reply with a video", "video") { onRelate(item) })
            if (mine) add(MenuItem("delete", "Delete experience", "trash-2", destructive = true) {
                scope.launch { deletePost(item, onDeleted) }
            })
        }
        StudioContextMenu(title = "Experience", items = items, onDismiss = { menu.value = false; menuFor.value = null })
    }
}

/**
 * [item] and, paged sideways, the rest of its creator's posts from Api.creatorPosts, older ones
 * loaded as the last one comes into view. All share the page's [player].
 */
@Composable
fun CreatorPager(
    item: Post,
    player: ExoPlayer,
    active: Boolean,
    onCreatorPage: (Post) -> Unit,
    onRelate: (Post) -> Unit,
    onProfile: (String) -> Unit,
    onDeleted: (String) -> Unit,
    topInset: PaddingValues,
) {
    // All pager state is keyed on the root post, so a different root starts over with just that
    // post.
    val list = remember(item.id) { mutableStateOf(listOf(item)) }
    // The cursor for older posts starts at the root's publish time. A zero or negative time
    // becomes null.
    val before = remember(item.id) { mutableStateOf(item.publishedAt.takeIf { it > 0 }) }
    // A sample root counts as done from the start, so it never fetches more.
    val done = remember(item.id) { mutableStateOf(item.sample) }
    val pager = rememberPagerState { list.value.size }

    // Re-runs on every page change and every time the list grows. It first reports the current
    // post, then fetches only when the last loaded page is current and more remain. Example: with
    // 3 posts loaded, reaching page 2 fetches the next batch; landing on page 1 fetches nothing.
    LaunchedEffect(item.id, pager.currentPage, list.value.size) {
        list.value.getOrNull(pager.currentPage)?.let(onCreatorPage)
        if (done.value || pager.currentPage < list.value.size - 1) return@LaunchedEffect
        runCatching { Api.creatorPosts(item.author.username, before.value) }
            .onSuccess { (posts, next) ->
                list.value = list.value + posts.filter { p -> list.value.none { it.id == p.id } }
                before.value = next
                done.value = next == null
            }
            .onFailure { done.value = true }
    }

    // Keyed by post id, so removing a deleted post keeps the remaining pages attached to their own
    // posts.
    HorizontalPager(pager, Modifier.fillMaxSize(), key = { list.value[it].id }) { page ->
        PostPage(
            item = list.value[page],
            player = player,
            active = active && page == pager.currentPage,
            onProfile = onProfile,
            onRelate = onRelate,
            topInset = topInset,
            onDeleted = { id ->
                list.value = list.value.filter { it.id != id }
                onDeleted(id)
            },
        )
    }
}
