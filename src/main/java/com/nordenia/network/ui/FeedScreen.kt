package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.nordenia.network.data.Api
import com.nordenia.network.data.Author
import com.nordenia.network.data.Post

/** The feed page: [mode] "forYou" or "following" plays that feed. */
@Composable
fun FeedScreen(
    mode: String,
    onProfile: (String) -> Unit,
    onRelate: (Post) -> Unit,
    insets: PaddingValues,
    onCreate: (() -> Unit)? = null,
) {
    // Another tab starts a fresh pager on that feed.
    key(mode) { FeedPager(mode, onProfile, null, 0, onRelate, insets, onCreate) }
}

/** The feed's two tabs in the header: For you ("find") and Following ("circle"). */
@Composable
fun FeedHeader(tab: String, onTab: (String) -> Unit) {
    Segmented(listOf("find" to "For you", "circle" to "Following"), tab, onTab)
}

/**
 * The posts found by a header search of [query]; on the Following tab ([circle]) only those of
 * people the viewer relates to.
 */
@Composable
fun QuestionFeed(
    query: String,
    circle: Boolean,
    onProfile: (String) -> Unit,
    onRelate: (Post) -> Unit,
    insets: PaddingValues,
    onCreate: () -> Unit,
) {
    val q = query.trim()
    val found = remember(q, circle) { mutableStateOf<List<Post>?>(null) }
    val error = remember(q, circle) { mutableStateOf<String?>(null) }
    // A newer query cancels the search still running for the older one.
    LaunchedEffect(q, circle) {
        runCatching { Api.search(q) }
            .onSuccess { list -> found.value = if (circle) list.filter { it.author.following } else list }
            .onFailure { error.value = it.message }
    }
    val list = found.value
    when {
        list != null -> key(list) {
            FeedPager(if (circle) "following" else "forYou", onProfile, list, 0, onRelate, insets, onCreate, creatorSwipe = true)
        }
        error.value != null -> EmptyState("search", error.value!!, Modifier.fillMaxSize().padding(insets))
        else -> SanityLoader(Modifier.fillMaxSize().padding(insets))
    }
}

/**
 * A vertical pager of posts, each playing on its own player from the pool. Without [initial] it
 * loads the [mode] feed, with [initialPost] first, and pulling down on the first page reloads it.
 */
@Composable
fun FeedPager(
    mode: String,
    onProfile: (String) -> Unit,
    initial: List<Post>?,
    start: Int,
    onRelate: (Post) -> Unit,
    topInset: PaddingValues,
    onCreate: (() -> Unit)? = null,
    initialPost: Post? = null,
    isClubFeed: Boolean = false,
    creatorSwipe: Boolean = false,
) {
    val context = LocalContext.current
    val pool = remember { PlayerPool(context) }
    val posts = remember { mutableStateOf(initial ?: listOfNotNull(initialPost)) }
    // Shown while there are no posts: "loading", "empty", or what went wrong.
    val status = remember { mutableStateOf<String?>(if (initial == null) "loading" else "empty") }
    val shown = remember { mutableStateMapOf<Int?, Post?>() }
    // Pages run on past the last post and wrap round to the first.
    val pager = rememberPagerState(start) { if (posts.value.isEmpty()) 0 else Int.MAX_VALUE }

    suspend fun load() {
        runCatching { Api.feed(mode) }
            .onSuccess { list ->
                posts.value = listOfNotNull(initialPost) + list.filter { it.id != initialPost?.id }
                status.value = "empty"
            }
            .onFailure { status.value = it.message }
    }
    LaunchedEffect(Unit) { if (initial == null) load() }

    // Leaving the app pauses every page; coming back plays the page in view.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, pool) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) pool.pauseAll()
            if (event == Lifecycle.Event.ON_RESUME && posts.value.isNotEmpty()) pool.playerFor(pager.currentPage).play()
        }
        owner.lifecycle.addObserver(observer)
        PlayerPoolObserverRelease(owner, observer, pool)
    }
    DisposableEffect(pool) { PlayerPoolRelease(pool) }

    Box(Modifier.fillMaxSize()) {
        // A list handed in has nothing to reload.
        PullReload({ initial == null && (posts.value.isEmpty() || pager.currentPage == 0) }, { load() }) {
            if (posts.value.isEmpty()) {
                // Scrollable, so a pull on the empty page reaches PullReload too.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    val height = maxHeight
                    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        Box(Modifier.fillMaxWidth().height(height)) {
                            FeedPagerPullReloadContent(topInset, onCreate, status)(this)
                        }
                    }
                }
            } else {
                val page = FeedPagerPageContent(initial, creatorSwipe, pool, pager, onProfile, onRelate, topInset, posts, shown)
                VerticalPager(pager, Modifier.fillMaxSize()) { index -> page(this, index) }
            }
        }
        if (isClubFeed) LocalPostBack.current?.let { back ->
            RoundButton(back, Modifier.padding(topInset).padding(start = 18.dp, top = 10.dp)) { Lucide("arrow-left", 17.dp, Brand.text) }
        }
    }
}

/**
 * A small card over the video: [leading] art and [title], the [action] word (a loader while
 * [busy]); [open] shows [body] ([empty] when blank), closed it shows the current [line].
 */
@Composable
fun ContentCard(
    title: String,
    body: String,
    action: String,
    line: String?,
    empty: String,
    busy: Boolean,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    open: Boolean = false,
    leading: @Composable () -> Unit,
) {
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            leading()
            Spacer(Modifier.width(8.dp))
            Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (busy) SanityLoader(size = 20.dp)
            else Text(action, color = Brand.lightAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.tap(onClick = onAction))
        }
        if (open && !busy) Text(body.ifBlank { empty }, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
        else if (!line.isNullOrBlank()) Text(line, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * The author over the video: avatar with an online dot, [name] and [handle], the relate button
 * (by [link]) unless the post is [mine], the [caption], and the reply button with [me]'s avatar
 * and the [relationCount] replies so far.
 */
@Composable
fun AuthorCard(
    avatarUrl: String?,
    name: String,
    caption: String?,
    relationCount: Int,
    link: String,
    handle: String?,
    author: Author,
    online: Boolean,
    me: Author,
    mine: Boolean,
    onProfile: (String) -> Unit,
    onRelate: () -> Unit,
    onLink: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                StudioAvatar(avatarUrl, name, author.username, 36.dp, Modifier.tap { onProfile(author.username) })
                if (online) Box(Modifier.align(Alignment.BottomEnd).size(10.dp).clip(CircleShape).background(Color(0xFF30A46C)))
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f).tap { onProfile(author.username) }) {
                Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (handle != null) Text(handle, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
            }
            if (!mine) Text(
                when (link) { "connected" -> "Related"; "out" -> "Requested"; "in" -> "Accept"; else -> "Relate" },
                color = if (link == "connected" || link == "out") Color.White else Brand.onAccent,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .background(if (link == "connected" || link == "out") Color.White.copy(alpha = 0.18f) else Brand.accent)
                    .tap(onClick = onLink).padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
        if (!caption.isNullOrBlank()) {
            Text(caption, color = Color.White, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 8.dp))
        }
        Row(
            Modifier.padding(top = 8.dp).clip(RoundedCornerShape(999.dp)).background(Color.White.copy(alpha = 0.18f))
                .tap(onClick = onRelate).padding(start = 4.dp, end = 12.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StudioAvatar(me.avatarUrl, me.displayName, me.username, 22.dp)
            Spacer(Modifier.width(6.dp))
            Text(if (relationCount > 0) "Video reply · $relationCount" else "Video reply", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Re-runs [ContentCard] with the arguments a recompose callback captured. Every argument is
 * passed, so the card's own change and default flags are not needed.
 */
@Suppress("UNCHECKED_CAST")
internal fun recomposeContentCard(
    title: String, body: String, action: String, line: String?, empty: String, busy: Boolean,
    onAction: () -> Unit, modifier: Modifier, open: Boolean, leading: @Composable () -> Unit,
    changed: Int, defaults: Int, composer: Composer?, force: Int?,
): Any {
    val card: @Composable () -> Unit = { ContentCard(title, body, action, line, empty, busy, onAction, modifier, open, leading) }
    (card as (Composer?, Int) -> Unit)(composer, (force ?: 0) or 1)
    return Unit
}

/** Re-runs [AuthorCard] with the arguments a recompose callback captured. */
@Suppress("UNCHECKED_CAST")
internal fun recomposeAuthorCard(
    avatarUrl: String?, name: String, caption: String?, relationCount: Int, link: String, handle: String?,
    author: Author, online: Boolean, me: Author, mine: Boolean,
    onProfile: (String) -> Unit, onRelate: () -> Unit, onLink: () -> Unit,
    changed: Int, changed1: Int, defaults: Int, composer: Composer?, force: Int?,
): Any {
    val card: @Composable () -> Unit = {
        AuthorCard(avatarUrl, name, caption, relationCount, link, handle, author, online, me, mine, onProfile, onRelate, onLink)
    }
    (card as (Composer?, Int) -> Unit)(composer, (force ?: 0) or 1)
    return Unit
}
