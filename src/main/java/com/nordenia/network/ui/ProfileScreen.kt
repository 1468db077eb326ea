/*
 * Shows a profile page. It loads the profile through Api, or builds a fixed sample for demo
 * sessions, then lays a plate with avatar, name, action pills and bio over a two-column grid. The
 * grid holds the profile's posts, uploads still in flight, or search results. ProfileScreen keeps
 * profile, link and error in remembered MutableState holders so that load can write them from a
 * LaunchedEffect. Relation changes and post deletion update state first and restore the previous
 * value if the Api call fails. A SubcomposeLayout measures the plate before the grid so the grid
 * can begin below it, while the plate is drawn on top.
 */
package com.nordenia.network.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.nordenia.network.data.Api
import com.nordenia.network.data.AuthStore
import com.nordenia.network.data.PendingUpload
import com.nordenia.network.data.Post
import com.nordenia.network.data.Profile
import com.nordenia.network.data.Uploads
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Profile page: a plate with avatar, name, action pills and bio laid over a
 *  grid of the profile's posts. A null [username] shows the signed-in user. */
@Composable
fun ProfileScreen(
    username: String?,
    insets: PaddingValues,
    query: String = "",
    onOpen: (List<Post>, Int) -> Unit,
    onMessage: (String) -> Unit = {},
    onCreate: () -> Unit = {},
    setHeaderBar: ((@Composable () -> Unit)?) -> Unit = {},
) {
    // The context is needed later for Uploads.retry and for starting the share chooser activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each of these is kept as a MutableState holder as well as a delegate, because load receives
    // the holders and writes them from outside this composable.
    val profileState = remember { mutableStateOf<Profile?>(null) }
    var profile by profileState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val linkState = remember { mutableStateOf("none") }
    // The link value decides the relate pill's icon, label and fill, and which entries the
    // relation menu offers; load resets it from the server's connection field, and a blank field
    // becomes "none".
    var link by linkState // none | out | in | connected
    // Search: queries of 2+ characters fetch matching posts from the server.
    var hits by remember { mutableStateOf<List<Post>>(emptyList()) }
    // This is true only while a request runs after the debounce delay; the empty-grid state uses
    // it to show a loader instead of "No matches".
    var searching by remember { mutableStateOf(false) }
    // The pending uploads list is collected for every profile, but it is only shown on the
    // signed-in user's own profile.
    val uploads by Uploads.items.collectAsState()
    val haptics = rememberHaptics()
    val clipboard = LocalClipboardManager.current
    // This holds the post whose long-press menu is open; null means the menu is closed.
    var menuPost by remember { mutableStateOf<Post?>(null) }
    val uploadsFinished by Uploads.finished.collectAsState()
    // The session revision is read here so that it can act as a key for the load effect below.
    val session = Session.revision

    // The profile is refetched whenever the username, the finished-uploads value or the session
    // revision changes; a key change cancels any load still running.
    LaunchedEffect(username, uploadsFinished, session) {
        load(username, profileState, linkState, errorState)
    }

    // This opens the relation menu, which is set by tapping the relate pill when link is "out" or
    // "connected".
    var relMenu by remember { mutableStateOf(false) }
    // Runs once per entry and clears any header a previous screen bound through setHeaderBar.
    LaunchedEffect(Unit) { setHeaderBar(null) }

    // The pill is filled with the accent colour when tapping would start an action ("none" sends a
    // request, "in" accepts one); otherwise a tap opens the relation menu.
    val relate: @Composable (Profile) -> Unit = { pr ->
        val filled = link == "none" || link == "in"
        Row(
            Modifier
                .height(36.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(if (filled) Brand.accent else Brand.surface2)
                .tap {
                    haptics.tick()
                    // The prior value is kept so the failure handler can restore it. For example,
                    // with was = "in", link becomes "connected" at once and acceptConnection runs;
                    // if it throws, link returns to "in" and the message shows under the plate.
                    val was = link
                    if (was == "none" || was == "in") {
                        link = if (was == "in") "connected" else "out"
                        scope.launch {
                            runCatching { if (was == "in") Api.acceptConnection(pr.username) else Api.requestConnection(pr.username) }
                                .onFailure { link = was; error = it.message }
                        }
                    } else relMenu = true
                }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "none" and "in" share the handshake icon and the "Relate" label, so an incoming
            // request looks the same as no relation until it is accepted.
            Lucide(when (link) { "connected" -> "check"; "out" -> "clock"; else -> "heart-handshake" }, size = 15.dp, tint = if (filled) Brand.onAccent else Brand.accent)
            Spacer(Modifier.width(6.dp))
            Text(
                when (link) { "connected" -> "Relation"; "out" -> "Relating"; else -> "Relate" },
                color = if (filled) Brand.onAccent else Brand.text,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
    }

    // A new query or owner cancels the running effect, including its delay, which is what
    // debounces typing; only the last keystroke's run reaches the network.
    LaunchedEffect(query, profile?.username) {
        val q = query.trim()
        val owner = profile?.username
        // Queries are trimmed first, so "a " becomes "a" with length 1; that clears the hits and
        // sends no request.
        if (owner == null || q.length < 2) { hits = emptyList(); searching = false; return@LaunchedEffect }
        delay(280) // let typing settle before hitting the network
        searching = true
        // A search cancelled by the next keystroke is no failure to show.
        runCatching { Api.search(q, owner) }
            .onSuccess { hits = it; error = null }
            .onFailure { if (it is CancellationException) throw it; error = it.message; hits = emptyList() }
        // A cancelled run rethrows before reaching this line, so searching can stay true until the
        // next run clears it or sets it again.
        searching = false
    }

    // The state is copied into a local val so the null check below smart-casts p for the rest of
    // the composition.
    val p = profile
    if (p == null) {
        Box(Modifier.fillMaxSize().padding(insets), contentAlignment = Alignment.TopStart) {
            // A loader shows until load sets either the profile or the error; a failed first load
            // shows its message in the centre instead.
            if (error == null) SanityLoader(Modifier.fillMaxSize())
            else Text(error!!, color = Brand.muted, modifier = Modifier.align(Alignment.Center).padding(24.dp))
        }
        // Nothing else is composed, including the plate, grid and menus, until a profile exists.
        return
    }
    // Only your own profile shows uploads still in flight.
    val strip = if (p.isMe) uploads else emptyList()
    // The plate starts below the shell's header.
    val plateTop = headerHeight + feedVideoTopGap

    // The plate is a BoxScope lambda so it can align itself to the top centre of the wrapping Box
    // measured in the layout.
    val plate: @Composable BoxScope.() -> Unit = {
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .padding(start = 12.dp, top = plateTop, end = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(32.dp))
                .background(Brand.bg)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On the signed-in user's own profile, a non-null SanityPhoto.path takes precedence
            // over the server's avatarUrl.
            StudioAvatar(if (p.isMe) SanityPhoto.path ?: p.avatarUrl else p.avatarUrl, p.displayName, p.username, 96.dp)
            Spacer(Modifier.height(10.dp))
            Text(p.displayName, color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // This local pill composable gives the owner's and the visitor's actions the same
                // shape and height as the relate pill.
                @Composable
                fun pill(icon: String, label: String, onClick: () -> Unit) {
                    Row(
                        Modifier
                            .height(36.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Brand.surface2)
                            .tap { haptics.tick(); onClick() }
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Lucide(icon, size = 15.dp, tint = Brand.text)
                        Spacer(Modifier.width(6.dp))
                        Text(label, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
                // The owner shares and copies the profile link; visitors vibe and relate.
                if (p.isMe) {
                    pill("hand-heart", "Share experience") { onCreate() }
                    // The copied link is built from the profile's username only.
                    pill("link", "Copy link") { clipboard.setText(AnnotatedString("https://studio.example/u/" + p.username)) }
                } else {
                    pill("footprints", "Vibe") { onMessage(p.username) }
                    relate(p)
                }
            }
            // The bio and its spacer appear only when the bio is non-null and not blank.
            p.bio?.takeIf(String::isNotBlank)?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
            }
            // The error from any failed load, search, relation change or deletion is shown here in
            // the accent colour.
            error?.let { Text(it, color = Brand.accent, fontSize = 12.sp) }
        }
    }

    SubcomposeLayout(Modifier.fillMaxSize()) { c ->
        val loose = c.copy(minWidth = 0, minHeight = 0)
        // The plate is measured with zero minimum sizes, so it takes its natural height rather
        // than being stretched to the screen's minimum constraints.
        val plates = subcompose("plate") {
            Box(Modifier.fillMaxWidth()) { plate() }
        }.map { it.measure(loose) }
        // With no plate measurable, the height falls back to 0 and the grid starts 18 dp from the
        // top.
        val plateH = plates.maxOfOrNull { it.height } ?: 0
        // The grid starts just below the measured plate.
        val gridTop = 18.dp.roundToPx() + plateH
        // This uses the same two-character threshold as the search effect. Once it is reached,
        // hits are shown even before the request returns, so the grid can be briefly empty while
        // searching is true.
        val searchingNow = query.trim().length >= 2
        val shown = if (searchingNow) hits else p.posts
        val bodies = subcompose("grid") {
            // Each shown post goes through withOwner, so tiles and the list passed to onOpen carry
            // the profile's name and avatar where the post lacks them.
            val tiles = shown.map { it.withOwner(p) }
            // The empty-state branches are checked in order: loader while searching, "No matches"
            // for a finished search, a create prompt on your own profile, otherwise a muted
            // notice.
            if (tiles.isEmpty() && strip.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(top = gridTop.toDp()), contentAlignment = Alignment.TopCenter) {
                    when {
                        searching -> SanityLoader(Modifier.size(28.dp))
                        searchingNow -> Text("No matches", color = Brand.muted, fontSize = 13.sp)
                        p.isMe -> Text(
                            "Share your first experience", color = Brand.accent, fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.tap { haptics.tick(); onCreate() },
                        )
                        else -> Text("No experiences yet", color = Brand.muted, fontSize = 13.sp)
                    }
                }
            } else {
                // The grid fills the whole screen and starts its first row with a top content
                // padding of gridTop, so scrolled rows pass beneath the plate.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, top = gridTop.toDp(), end = 12.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Upload tiles come before posts and are left out during a search; a retry
                    // passes the upload's id to Uploads.retry.
                    if (!searchingNow) items(strip) { upload -> UploadTile(upload) { Uploads.retry(context, upload.id) } }
                    // Tapping a tile hands the whole owner-filled tiles list and this tile's index
                    // to onOpen. The gesture detector is keyed on post id and index so it restarts
                    // when a position shows a different post.
                    itemsIndexed(tiles) { index, post ->
                        Box(
                            Modifier
                                .aspectRatio(9f / 16f)
                                .clip(RoundedCornerShape(22.dp))
                                .background(Brand.surface2)
                                .pointerInput(post.id, index) {
                                    detectTapGestures(
                                        onTap = { haptics.tick(); onOpen(tiles, index) },
                                        onLongPress = { haptics.tick(); menuPost = post },
                                    )
                                },
                        ) {
                            AsyncImage(post.posterUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            TileTitle(post.caption, post.id, Modifier.align(Alignment.BottomCenter).padding(10.dp))
                        }
                    }
                }
            }
        }.map { it.measure(c) }
        // The plate is placed last so it draws over the grid.
        layout(c.maxWidth, c.maxHeight) {
            // Grid and plate both sit at the origin; the plate's own top padding places it below
            // the header.
            bodies.forEach { it.place(0, 0) }
            plates.forEach { it.place(0, 0) }
        }
    }

    // The relation menu is titled with the current state: "Relation" when connected, otherwise
    // "Relating".
    if (relMenu) {
        val name = p.username
        val current = if (link == "connected") "Relation" else "Relating"
        StudioContextMenu(
            current,
            buildList {
                // Messaging from this menu is offered only for an accepted relation.
                if (link == "connected") add(MenuItem("message", "Vibe", "footprints") { onMessage(name) })
                // Removal is also applied before the request and returns to the earlier state if
                // Api.removeConnection fails.
                add(MenuItem("remove", if (link == "connected") "Remove relation" else "Cancel request", "x", true) {
                    // The value before removal is kept so a failed removeConnection can restore
                    // "out" or "connected".
                    val was = link
                    link = "none"
                    scope.launch {
                        runCatching { Api.removeConnection(name) }
                            .onFailure { link = was; error = it.message }
                    }
                })
            },
            onDismiss = { relMenu = false },
        )
    }

    menuPost?.let { mp ->
        val url = "https://studio.example/u/" + p.username
        // Share and Copy link both use the owner's profile address, built from the username,
        // rather than an address for the post.
        StudioContextMenu(
            "Experience",
            buildList {
                add(MenuItem("share", "Share", "share") {
                    // The text is wrapped in a system chooser with no title, so the user picks the
                    // app that receives it.
                    context.startActivity(
                        Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null),
                    )
                })
                add(MenuItem("copy", "Copy link", "link") { clipboard.setText(AnnotatedString(url)) })
                // Delete is offered only on the signed-in user's own profile.
                if (p.isMe)
                    add(MenuItem("delete", "Delete experience", "trash-2", true) {
                        // The whole profile from before the deletion is kept so a failed
                        // deletePost can put the post back.
                        val before = profile
                        // Drop the post locally first; sample posts and demo sessions stop there.
                        profile = p.copy(posts = p.posts.filter { it.id != mp.id })
                        // Sample posts and demo sessions are never sent to the server.
                        if (!mp.sample && AuthStore.accessToken() != "demo") {
                            scope.launch {
                                runCatching { Api.deletePost(mp.id) }
                                    .onFailure { profile = before; error = it.message }
                            }
                        }
                    })
            },
            onDismiss = { menuPost = null },
        )
    }
}

/** Loads the profile of [username] (the signed-in user when null) into [profile] and [link]. */
internal suspend fun load(username: String?, profile: MutableState<Profile?>, link: MutableState<String>, error: MutableState<String?>) {
    // Demo sessions show a fixed sample profile instead of calling the server.
    if (AuthStore.accessToken() == "demo") {
        // The sample profile takes the signed-in user's username and display name when Session.me
        // exists. It is marked as the user's own only when no username was asked for, and it has
        // no avatar and no posts.
        val me = Session.me
        profile.value = Profile(
            me?.username ?: "studio",
            me?.displayName ?: "Sample Creator",
            null,
            "Sample profile for screenshots.",
            128,
            42,
            false,
            username == null,
            emptyList(),
        )
        return
    }
    // The username is resolved from the explicit argument, then Session.me, then a call to
    // Api.me(). On failure, profile keeps its previous value and only error is set, so the screen
    // keeps showing stale data if it had any.
    runCatching { Api.profile(username ?: Session.me?.username ?: Api.me().username) }
        .onSuccess { profile.value = it; link.value = it.connection.ifBlank { "none" }; error.value = null }
        .onFailure { error.value = it.message }
}

/** Fills in the author of posts that belong to [p] (blank or matching username)
 *  with the profile's own name and avatar where the post lacks them. */
internal fun Post.withOwner(p: Profile): Post {
    // A post whose author has another username is returned unchanged. For example, author "alice"
    // on profile "bob" keeps all fields, while a blank author or "BOB" is filled in.
    if (author.username.isNotBlank() && !author.username.equals(p.username, ignoreCase = true)) return this
    // A display name that is blank or just repeats a username is treated as missing. For example,
    // author displayName "bob" with username "bob" is replaced by the profile's display name.
    val keepName = !(author.displayName.isBlank() ||
        author.displayName.equals(author.username, ignoreCase = true) ||
        author.displayName.equals(p.username, ignoreCase = true))
    // Each profile field only replaces the author's field when the profile's value is non-blank
    // or, for the avatar, when the author has none.
    return copy(
        author = author.copy(
            username = p.username.ifBlank { author.username },
            displayName = if (keepName) author.displayName else p.displayName.ifBlank { author.displayName },
            avatarUrl = author.avatarUrl ?: p.avatarUrl,
        ),
    )
}

/**
 * Draws a pending upload as a 9:16 tile: either a retry button when it failed, or a shimmer with
 * an "Uploading" percentage or a "Processing" label.
 */
@Composable
internal fun UploadTile(upload: PendingUpload, onRetry: () -> Unit) {
    Box(Modifier.aspectRatio(0.5625f).clip(RoundedCornerShape(22.dp)).background(Brand.surface2)) {
        // Without a local thumbnail, only the surface background and the overlays are drawn.
        if (upload.thumb != null) {
            AsyncImage(File(upload.thumb), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Failed uploads get only the retry button; every other stage gets the shimmer and the
        // status label.
        when (upload.stage) {
            PendingUpload.Stage.Failed -> Box(
                Modifier.align(Alignment.Center).size(28.dp).clip(CircleShape).background(Brand.panel).tap { onRetry() }
                    .semantics { contentDescription = "Retry upload" },
                contentAlignment = Alignment.Center,
            ) {
                Lucide("refresh-cw", size = 16.dp, tint = Brand.accent)
            }
            else -> {
                val processing = upload.stage == PendingUpload.Stage.Processing
                Shimmer(Modifier.fillMaxSize().alpha(0.85f), RoundedCornerShape(22.dp))
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.72f))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(if (processing) "Processing" else "Uploading", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        if (!processing) {
                            // Progress is multiplied by 100 and truncated, so 0.427 shows "42%".
                            Text("${(upload.progress * 100).toInt()}%", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}

/** Tile caption; when [text] is blank, falls back to the first transcript line. */
@Composable
internal fun TileTitle(text: String, postId: String, modifier: Modifier) {
    // The shown line resets to the trimmed caption whenever the text or the post id changes.
    var line by remember(text, postId) { mutableStateOf(text.trim()) }
    LaunchedEffect(postId, text) {
        // No transcript is fetched when a caption exists or the session is a demo session.
        if (line.isNotBlank() || AuthStore.accessToken() == "demo") return@LaunchedEffect
        // Any failure, and a transcript with no lines, yields an empty line, so the tile shows no
        // title.
        line = runCatching { Api.transcript(postId).lines.firstOrNull()?.text ?: "" }.getOrDefault("")
    }
    // A blank result draws nothing, so the tile shows only its poster image.
    if (line.isBlank()) return
    Text(
        line,
        modifier = modifier.fillMaxWidth(),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 15.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
}
