// Stand-in gateway, social side: the signed-in user (`/me…`), profiles and people lists, follows and
// connections, posts made by the upload flow (start, ingest, uploaded, processing status), feeds and
// search, comments with replies, reactions, watch records, notifications and presence. Transcripts
// come from a speech-to-text service that isn't here, so a post's transcript holds only the words a
// test gave the gateway for it, in timed lines spread over the post's duration, or else is empty.
package stubs.gateway

import org.json.JSONObject

internal class PostRec(val id: String, val owner: Account, val relatedTo: String?) {
    lateinit var asset: String
    var video: Blob? = null
    var poster: Blob? = null
    var durationSec = 0.0
    var caption = ""
    var publishedAt = 0L
    var readyAt = 0L
    var deleted = false
    var watches = 0
    val reactions = mutableListOf<Reaction>()
}

internal class Reaction(val user: Account, val emoji: String, val videoTimeSec: Double)

internal class CommentRec(val id: String, val post: PostRec, val author: Account, val parent: CommentRec?, var body: String, val createdAt: Long) {
    var editedAt = 0L
    var deleted = false
}

/** A connection: pending from [from] to [to] until accepted. */
internal class Link(val from: Account, val to: Account, var connected: Boolean)

internal class Note(val id: String, val user: Account, val kind: String, val title: String, val body: String, val actor: Account, val ref: String?, val createdAt: Long) {
    var read = false
}

internal class Social(private val gw: Gateway) {
    val posts = LinkedHashMap<String, PostRec>()
    private val comments = LinkedHashMap<String, CommentRec>()
    private val follows = LinkedHashSet<Pair<Account, Account>>()
    private val links = mutableListOf<Link>()
    private val notes = mutableListOf<Note>()

    // ── Shapes ─────────────────────────────────────────────────────────────────────────────────

    fun online(a: Account) = a.lastSeen > 0 && gw.now() - a.lastSeen < ONLINE_MS

    fun person(a: Account): JSONObject = obj(
        "username" to a.username, "displayName" to a.displayName, "firstName" to a.firstName,
        "lastName" to a.lastName, "avatarUrl" to gw.media.url(a.avatar), "online" to online(a),
    )

    private fun link(a: Account, b: Account) =
        links.firstOrNull { (it.from == a && it.to == b) || (it.from == b && it.to == a) }

    /** none / out (asked by [viewer]) / in (asked of [viewer]) / connected. */
    fun connection(viewer: Account, other: Account): String {
        val l = link(viewer, other) ?: return "none"
        return if (l.connected) "connected" else if (l.from == viewer) "out" else "in"
    }

    private fun followers(a: Account) = follows.filter { it.second == a }.map { it.first }
    private fun following(a: Account) = follows.filter { it.first == a }.map { it.second }
    private fun connected(a: Account) = links.filter { it.connected && (it.from == a || it.to == a) }.map { if (it.from == a) it.to else it.from }

    /** The people whose posts make [a]'s "following" feed, and who hear of [a]'s posts. */
    private fun circle(a: Account): Set<Account> = (following(a) + connected(a)).toSet()
    private fun audience(a: Account): Set<Account> = (followers(a) + connected(a)).toSet()

    /** Processing finishes a short while after the upload is marked done. */
    private fun settle(p: PostRec) {
        val v = p.video ?: return
        if (p.poster == null && gw.now() >= p.readyAt) p.poster = gw.media.poster(v)
    }

    fun published(): List<PostRec> = posts.values.filter { !it.deleted && it.video != null }

    fun post(id: String): PostRec = posts[id]?.takeIf { !it.deleted } ?: fail(404, "No such post")

    fun postJson(p: PostRec, viewer: Account): JSONObject {
        settle(p)
        val author = person(p.owner)
            .put("isFollowing", connection(viewer, p.owner) == "connected")
        val url = gw.media.url(p.video)
        return obj(
            "id" to p.id, "author" to author, "hlsUrl" to url, "videoUrl" to url,
            "posterUrl" to gw.media.url(p.poster), "durationSec" to p.durationSec, "caption" to p.caption,
            "reactionCount" to p.reactions.size, "commentCount" to comments.values.count { it.post == p && !it.deleted },
            "publishedAt" to p.publishedAt, "relatedToPostId" to p.relatedTo,
            "relationCount" to published().count { it.relatedTo == p.id }, "status" to status(p),
        )
    }

    private fun status(p: PostRec) = when {
        p.video == null -> "uploading"
        p.poster == null -> "processing"
        else -> "ready"
    }

    private fun posts(list: List<PostRec>, viewer: Account) = arr(list.map { postJson(it, viewer) })

    private fun limit(c: Call, default: Int) = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: default

    fun notify(user: Account, kind: String, title: String, body: String, actor: Account, ref: String?) {
        notes += Note(gw.id("n"), user, kind, title, body, actor, ref, gw.now())
    }

    /** Marks [user]'s notes of [kind] about [ref] (or from [actor]) read. */
    fun markRead(user: Account, kind: String, ref: String? = null, actor: Account? = null) =
        notes.filter { it.user == user && it.kind == kind && (ref == null || it.ref == ref) && (actor == null || it.actor == actor) }
            .forEach { it.read = true }

    private fun profile(a: Account, viewer: Account): JSONObject {
        val own = published().filter { it.owner == a }.sortedByDescending { it.publishedAt }
        return person(a).put("bio", a.bio).put("isMe", a == viewer)
            .put("isFollowing", (viewer to a) in follows)
            .put("followerCount", followers(a).size).put("followingCount", following(a).size)
            .put("postCount", own.size).put("connection", if (a == viewer) "none" else connection(viewer, a))
            .put("posts", posts(own.take(60), viewer))
    }

    private fun reactions(p: PostRec, viewer: Account) = obj(
        "count" to p.reactions.size,
        "mineEmojis" to arr(p.reactions.filter { it.user == viewer }.map { it.emoji }.distinct()),
        "top" to arr(
            p.reactions.groupingBy { it.emoji }.eachCount().entries.sortedByDescending { it.value }
                .map { obj("emoji" to it.key, "count" to it.value) },
        ),
        "timed" to arr(p.reactions.sortedBy { it.videoTimeSec }.map { obj("emoji" to it.emoji, "videoTimeSec" to it.videoTimeSec) }),
    )

    private fun comment(id: String) = comments[id]?.takeIf { !it.deleted && !it.post.deleted } ?: fail(404, "That comment is gone")

    private fun commentJson(cm: CommentRec, viewer: Account) = obj(
        "id" to cm.id, "postId" to cm.post.id, "parentCommentId" to cm.parent?.id, "author" to person(cm.author),
        "body" to cm.body, "createdAt" to cm.createdAt, "editedAt" to cm.editedAt, "mine" to (cm.author == viewer),
        "replyCount" to comments.values.count { it.parent == cm && !it.deleted },
    )

    private fun body(c: Call): String {
        val b = c.s("body").trim()
        if (b.isEmpty()) fail(400, "Write something first")
        if (b.length > 1000) fail(400, "Keep it under 1000 characters")
        return b
    }

    private fun mine(p: PostRec, c: Call): PostRec = p.also { if (it.owner != c.me) fail(403, "This isn't your post") }

    // ── Routes ─────────────────────────────────────────────────────────────────────────────────

    fun routes() {
        gw.api("GET", "/me") { c -> person(c.me).put("bio", c.me.bio).put("email", c.me.email) }
        gw.api("POST", "/me/bio") { c ->
            val bio = c.s("bio").trim()
            if (bio.length > 500) fail(400, "Keep your bio under 500 characters")
            c.me.bio = bio
            obj("bio" to bio)
        }
        gw.api("POST", "/me/presence") { c ->
            val on = c.json.optBoolean("online", true)
            c.me.lastSeen = if (on) gw.now() else 0
            obj("online" to on)
        }
        gw.api("GET", "/me/followers") { c -> obj("people" to arr(followers(c.me).map { person(it) })) }
        gw.api("GET", "/me/following") { c -> obj("people" to arr(following(c.me).map { person(it) })) }
        gw.api("GET", "/me/connections") { c ->
            val me = c.me
            obj(
                "people" to arr(
                    links.filter { it.from == me || it.to == me }.map { l ->
                        person(if (l.from == me) l.to else l.from)
                            .put("status", if (l.connected) "connected" else "pending")
                            .put("direction", if (l.from == me) "out" else "in")
                    },
                ),
            )
        }
        gw.api("POST", "/me/avatar/start") { c ->
            val type = c.s("mimeType")
            if (!type.startsWith("image/")) fail(400, "A photo must be an image")
            val s = gw.media.slot(c.me, "avatar", c.me.id, type)
            obj("assetId" to s.assetId, "upload" to gw.media.upload(s))
        }
        gw.api("POST", "/me/avatar/commit") { c ->
            c.me.avatar = gw.media.take(c, "avatar", c.me.id)
            obj("avatarUrl" to gw.media.url(c.me.avatar))
        }

        gw.api("GET", "/profiles/{}") { c -> profile(gw.auth.named(c.p(0)), c.me) }
        gw.api("GET", "/profiles/{}/posts") { c ->
            val a = gw.auth.named(c.p(0))
            val before = c.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
            val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 60) ?: 24
            val older = published().filter { it.owner == a && it.publishedAt < before }.sortedByDescending { it.publishedAt }
            val page = older.take(limit)
            obj("posts" to posts(page, c.me), "nextBefore" to if (older.size > limit) page.last().publishedAt else null)
        }

        gw.api("POST", "/follow") { c ->
            val a = gw.auth.named(c.need("username"))
            if (a == c.me) fail(400, "You can't follow yourself")
            follows += c.me to a
            obj("following" to true)
        }
        gw.api("DELETE", "/follow/{}") { c ->
            follows -= c.me to gw.auth.named(c.p(0))
            obj("following" to false)
        }

        gw.api("POST", "/connections/accept") { c ->
            val me = c.me
            val a = gw.auth.named(c.need("username"))
            val l = link(me, a)
            if (l == null || (!l.connected && l.from == me)) fail(404, "No request from @${a.username}")
            l.connected = true
            markRead(me, "connection_request", actor = a)
            obj("connection" to "connected")
        }
        gw.api("POST", "/connections") { c ->
            val me = c.me
            val a = gw.auth.named(c.need("username"))
            if (a == me) fail(400, "You can't relate to yourself")
            val l = link(me, a)
            when {
                l == null -> {
                    links += Link(me, a, false)
                    notify(a, "connection_request", me.displayName, "Sent you a relation request", me, null)
                }
                // Asking someone who already asked you accepts their request.
                !l.connected && l.from == a -> {
                    l.connected = true
                    markRead(me, "connection_request", actor = a)
                }
            }
            obj("connection" to connection(me, a))
        }
        gw.api("DELETE", "/connections/{}") { c ->
            val a = gw.auth.named(c.p(0))
            link(c.me, a)?.let { links -= it }
            obj("connection" to "none")
        }

        gw.api("GET", "/notifications") { c ->
            obj(
                "notifications" to arr(
                    notes.filter { it.user == c.me }.sortedByDescending { it.createdAt }.take(50).map {
                        obj(
                            "id" to it.id, "kind" to it.kind, "title" to it.title, "body" to it.body, "read" to it.read,
                            "createdAt" to it.createdAt, "actor" to person(it.actor), "ref" to it.ref,
                        )
                    },
                ),
            )
        }

        gw.api("GET", "/feed") { c ->
            val me = c.me
            val list = when (c.query["mode"] ?: "forYou") {
                "forYou" -> published()
                "following" -> circle(me).let { who -> published().filter { it.owner in who } }
                else -> fail(400, "Unknown feed mode")
            }
            obj("posts" to posts(list.sortedByDescending { it.publishedAt }.take(limit(c, 10)), me))
        }
        gw.api("GET", "/feed/search") { c ->
            val q = c.query["q"].orEmpty().trim()
            if (q.isEmpty()) fail(400, "Type something to search for")
            val owner = c.query["username"]?.takeIf { it.isNotBlank() }?.let { gw.auth.named(it) }
            val hits = published().filter { p ->
                if (owner != null) p.owner == owner && p.caption.contains(q, true)
                else p.caption.contains(q, true) || p.owner.username.contains(q, true) || p.owner.displayName.contains(q, true)
            }
            obj("posts" to posts(hits.sortedByDescending { it.publishedAt }.take(limit(c, 24)), c.me))
        }

        gw.api("GET", "/reactions/emojis") { _ -> obj("emojis" to arr(EMOJIS)) }

        gw.api("POST", "/posts/start") { c ->
            val me = c.me
            val related = c.s("relatedToPostId").trim().ifEmpty { null }
                ?.let { id -> posts[id]?.takeIf { !it.deleted && it.video != null }?.id ?: fail(404, "The post you reply to is gone") }
            val type = c.s("mimeType").ifBlank { "video/mp4" }
            if (!type.startsWith("video/")) fail(400, "Only videos can be posted")
            val p = PostRec(gw.id("p"), me, related)
            p.durationSec = c.json.optDouble("durationSec", 0.0).takeIf { it.isFinite() && it >= 0 } ?: 0.0
            val s = gw.media.slot(me, "post", p.id, type)
            p.asset = s.assetId
            posts[p.id] = p
            obj("postId" to p.id, "assetId" to s.assetId, "upload" to gw.media.upload(s))
        }
        gw.api("GET", "/posts/{}") { c ->
            val p = post(c.p(0))
            if (p.video == null && p.owner != c.me) fail(404, "No such post")
            postJson(p, c.me)
        }
        gw.api("DELETE", "/posts/{}") { c ->
            mine(post(c.p(0)), c).deleted = true
            obj("ok" to true)
        }
        gw.api("POST", "/posts/{}/uploaded") { c ->
            val me = c.me
            val p = mine(post(c.p(0)), c)
            if (p.video != null) fail(409, "This post is already published")
            p.video = gw.media.take(c, "post", p.id)
            c.json.optDouble("durationSec", Double.NaN).takeIf { it.isFinite() && it >= 0 }?.let { p.durationSec = it }
            p.publishedAt = gw.now()
            p.readyAt = p.publishedAt + PROCESS_MS
            audience(me).forEach { notify(it, "followed_post", "${me.displayName} posted", "A new video is up", me, p.id) }
            obj("id" to p.id, "status" to status(p))
        }
        gw.api("GET", "/posts/{}/status") { c ->
            val p = post(c.p(0))
            settle(p)
            obj(
                "id" to p.id, "status" to status(p), "hasPoster" to (p.poster != null), "posterUrl" to gw.media.url(p.poster),
                "videoUrl" to gw.media.url(p.video), "hlsUrl" to gw.media.url(p.video), "durationSec" to p.durationSec,
            )
        }
        gw.api("POST", "/posts/{}/caption") { c ->
            val p = mine(post(c.p(0)), c)
            val caption = c.s("caption").trim()
            if (caption.length > 500) fail(400, "Keep the caption under 500 characters")
            p.caption = caption
            obj("caption" to caption)
        }
        gw.api("GET", "/posts/{}/transcript") { c ->
            val p = post(c.p(0))
            val text = gw.speech[p.id].orEmpty().trim()
            val lines = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.chunked(LINE_WORDS)
            val span = p.durationSec / maxOf(lines.size, 1)
            val segments = lines.mapIndexed { i, l -> obj("start" to i * span, "end" to (i + 1) * span, "text" to l.joinToString(" ")) }
            obj("text" to text, "segments" to arr(segments))
        }
        gw.api("GET", "/posts/{}/reactions") { c -> reactions(post(c.p(0)), c.me) }
        gw.api("POST", "/posts/{}/reactions") { c ->
            val p = post(c.p(0))
            p.reactions += Reaction(c.me, emoji(c), c.json.optDouble("videoTimeSec", 0.0).takeIf { it.isFinite() } ?: 0.0)
            reactions(p, c.me)
        }
        gw.api("POST", "/posts/{}/reactions/toggle") { c ->
            val p = post(c.p(0))
            val e = emoji(c)
            if (p.reactions.any { it.user == c.me && it.emoji == e }) p.reactions.removeAll { it.user == c.me && it.emoji == e }
            else p.reactions += Reaction(c.me, e, c.json.optDouble("videoTimeSec", 0.0).takeIf { it.isFinite() } ?: 0.0)
            reactions(p, c.me)
        }
        gw.api("POST", "/posts/{}/watch") { c ->
            val p = post(c.p(0))
            p.watches++
            markRead(c.me, "followed_post", p.id)
            obj("ok" to true, "watches" to p.watches)
        }

        gw.api("GET", "/posts/{}/comments") { c ->
            val p = post(c.p(0))
            obj("comments" to arr(comments.values.filter { it.post == p && it.parent == null && !it.deleted }.map { commentJson(it, c.me) }))
        }
        gw.api("POST", "/posts/{}/comments") { c ->
            val p = post(c.p(0))
            // A reply to a reply joins its top-level thread.
            val parent = c.s("parentCommentId").ifBlank { null }?.let { comment(it) }?.let { it.parent ?: it }
            if (parent != null && parent.post != p) fail(400, "That comment is on another post")
            val cm = CommentRec(gw.id("c"), p, c.me, parent, body(c), gw.now())
            comments[cm.id] = cm
            obj("comment" to commentJson(cm, c.me))
        }
        gw.api("GET", "/comments/{}/replies") { c ->
            val cm = comment(c.p(0))
            obj("comments" to arr(comments.values.filter { it.parent == cm && !it.deleted }.map { commentJson(it, c.me) }))
        }
        gw.api("POST", "/comments/{}/edit") { c ->
            val cm = comment(c.p(0))
            if (cm.author != c.me) fail(403, "You can only edit your own comments")
            cm.body = body(c)
            cm.editedAt = gw.now()
            obj("comment" to commentJson(cm, c.me))
        }
        gw.api("DELETE", "/comments/{}") { c ->
            val cm = comment(c.p(0))
            if (cm.author != c.me) fail(403, "You can only delete your own comments")
            cm.deleted = true
            comments.values.filter { it.parent == cm }.forEach { it.deleted = true }
            obj("ok" to true)
        }
    }

    private fun emoji(c: Call): String = c.s("emoji").also { if (it !in EMOJIS) fail(400, "That reaction isn't offered") }

    companion object {
        const val ONLINE_MS = 60_000L
        const val PROCESS_MS = 1_500L
        const val LINE_WORDS = 6
        val EMOJIS = listOf("❤️", "🔥", "😂", "👏", "😮", "😢")
    }
}
