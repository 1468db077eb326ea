/*
 * Wraps a JSON gateway for a video social app: feed, profiles, connections, comments, reactions,
 * direct messages, clubs, notifications, uploads and sign-in. Most methods build a path and an
 * optional JSONObject body, then send it through call, which runs callRequest on Dispatchers.IO,
 * or through pending, which also turns the gateway's plain 404 into NOT_LIVE. Replies are mapped
 * into model objects with org.json opt getters, so a missing field becomes an empty string, zero,
 * false or null rather than an error. Uploads take two steps: a start call returns an
 * UploadTicket, and a commit call sends back its assetId and token with the part count and byte
 * size. tokenRequest is the one method that uses the shared http client directly and blocks its
 * caller.
 */
package com.nordenia.network.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the mobile API gateway at [base].
 */
object Api {

    /**
     * The message pending puts in place of a gateway 404, so screens can show it as it stands for
     * endpoints the server does not answer yet.
     */
    const val NOT_LIVE =
        "This needs the server update. It isn't live yet."

    /** Like [call], but a gateway 404 "Not found" becomes [NOT_LIVE]
     *  instead of "not found". */
    private suspend fun pending(
        method: String,
        path: String,
        body: JSONObject? = null,
    ): JSONObject = try {
        // Any ApiException from call ends up in the catch below; errors of any other type pass
        // through untouched.
        call(method, path, body)
    } catch (e: ApiException) {
        // Only the exact pair of code 404 and message "Not found" is rewritten. A 404 carrying any
        // other text, such as one naming a missing club, reaches the caller unchanged.
        if (e.code == 404 && e.message == "Not found") {
            throw ApiException(404, NOT_LIVE)
        } else {
            throw e
        }
    }

    /**
     * This is read once, when the object is first used, from the JVM system property nordenia.api.
     * Setting the property after that has no effect. tokenRequest builds its URL from this value.
     */
    val base = System.getProperty("nordenia.api") ?: "https://gateway.example/mobile/v1"

    /**
     * The shared client gives up on connecting after 15 seconds and on a silent read after 60.
     * tokenRequest uses it directly.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The JSON content type for request bodies. It is internal so other code in the module can
     * build bodies the same way.
     */
    internal val json = "application/json".toMediaType()

    /**
     * Moves the blocking request onto the IO dispatcher, so callers can suspend here from the main
     * thread. authed is handed on to callRequest, and in this object only auth sets it to false.
     */
    private suspend fun call(
        method: String,
        path: String,
        body: JSONObject? = null,
        authed: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) { callRequest(method, path, body, authed) }

    // ── Shapes ──────────────────────────────────────────────────────────

    /** Plain authed call that returns the raw JSON. */
    internal suspend fun json(method: String, path: String, body: JSONObject? = null) =
        call(method, path, body)

    /**
     * Returns null when the key is missing, is JSON null, or holds only whitespace, and the string
     * otherwise. For example, {"bio":"  "} gives null, not a blank bio.
     */
    private fun str(o: JSONObject, k: String): String? =
        if (o.isNull(k) || o.optString(k).isBlank()) null else o.optString(k)

    /**
     * Chooses the author's shown name from three sources: a first and last name joined by a space,
     * the stored displayName, and the username.
     */
    private fun authorName(a: JSONObject): String {
        val username = a.optString("username")
        val full = listOfNotNull(str(a, "firstName"), str(a, "lastName"))
            .joinToString(" ").trim()
        val stored = str(a, "displayName")
        return when {
            // The joined name wins when the stored name is absent or merely repeats the username,
            // ignoring case. For example, username "ana", displayName "Ana", firstName "Ana" and
            // lastName "Lind" give "Ana Lind". Set displayName to "Ana L." and that stored value
            // is used instead.
            full.isNotEmpty() && (stored.isNullOrBlank() || stored.equals(username, true)) -> full
            !stored.isNullOrBlank() -> stored
            else -> username
        }
    }

    /**
     * Maps one post object. When the author object is missing, an empty JSONObject stands in, so
     * every author field falls to its default.
     */
    private fun post(o: JSONObject): Post {
        val a = o.optJSONObject("author") ?: JSONObject()
        // The first and last names at the post's top level are copied into the author object
        // before authorName runs, so they count only when the author object lacks them. These two
        // lines change the parsed reply in place.
        if (str(a, "firstName") == null) str(o, "firstName")?.let { a.put("firstName", it) }
        if (str(a, "lastName") == null) str(o, "lastName")?.let { a.put("lastName", it) }
        // Presence is told only when the key is present, so a reply without it is not taken to
        // mean offline.
        if (a.has("online")) Presence.note(a.optString("username"), a.optBoolean("online"))
        return Post(
            id = o.optString("id"),
            author = Author(
                a.optString("username"),
                authorName(a),
                str(a, "avatarUrl"),
                a.optBoolean("isFollowing"),
                str(a, "firstName") ?: "",
                str(a, "lastName") ?: "",
            ),
            hlsUrl = str(o, "hlsUrl"),
            posterUrl = str(o, "posterUrl"),
            durationSec = o.optDouble("durationSec", 0.0),
            reactionCount = o.optInt("reactionCount"),
            commentCount = o.optInt("commentCount"),
            videoUrl = str(o, "videoUrl") ?: str(o, "mp4Url"),
            caption = o.optString("caption"),
            publishedAt = o.optLong("publishedAt"),
            relatedToPostId = str(o, "relatedToPostId"),
            relationCount = o.optInt("relationCount"),
        )
    }

    /**
     * A null array gives an empty list. The !! cannot fail, because the range is empty whenever
     * the array is null.
     */
    private fun posts(a: JSONArray?): List<Post> =
        (0 until (a?.length() ?: 0)).map { post(a!!.getJSONObject(it)) }

    // ── Feed ────────────────────────────────────────────────────────────

    suspend fun me(): Me {
        // A missing username or displayName becomes an empty string, and a missing or blank
        // avatarUrl becomes null.
        val j = call("GET", "/me")
        return Me(j.optString("username"), j.optString("displayName"), str(j, "avatarUrl"))
    }

    /**
     * limit defaults to 10. A reply without a posts array gives an empty list.
     */
    suspend fun feed(mode: String, limit: Int = 10): List<Post> {
        val j = call("GET", "/feed?mode=$mode&limit=$limit")
        return posts(j.optJSONArray("posts"))
    }

    /**
     * The username filter is added only when it is non-blank, and it is URL-encoded like the
     * query. The page size is fixed at 24.
     */
    suspend fun search(q: String, username: String? = null): List<Post> {
        val un = username?.takeIf { it.isNotBlank() }
            ?.let { "&username=${java.net.URLEncoder.encode(it, "UTF-8")}" } ?: ""
        // This goes through pending, so a search the gateway does not route yet shows NOT_LIVE.
        val j = pending(
            "GET",
            "/feed/search?q=${java.net.URLEncoder.encode(q, "UTF-8")}&limit=24$un",
        )
        return posts(j.optJSONArray("posts"))
    }

    /**
     * This public overload takes the id as a String. Kotlin tells it apart from the private
     * JSONObject mapper of the same name by the argument type.
     */
    suspend fun post(id: String): Post = post(call("GET", "/posts/$id"))

    // ── Creators ────────────────────────────────────────────────────────

    suspend fun profile(username: String): Profile {
        // A reply with an online key also updates Presence, the same way post does for authors.
        val j = call("GET", "/profiles/$username")
        if (j.has("online")) Presence.note(j.optString("username"), j.optBoolean("online"))
        val posts = posts(j.optJSONArray("posts"))
        // isMe and postCount are read first because the postCount rule below depends on both.
        val isMe = j.optBoolean("isMe")
        val postCount = j.optInt("postCount")
        // For another user postCount is always 0. For your own profile it is the server's count
        // when that is positive, else the number of posts returned; for example, postCount 0 with
        // 3 posts gives 3. A missing connection is derived from isFollowing.
        return Profile(
            username = j.optString("username"),
            displayName = str(j, "displayName") ?: j.optString("username"),
            avatarUrl = str(j, "avatarUrl"),
            bio = str(j, "bio"),
            followerCount = j.optInt("followerCount"),
            followingCount = j.optInt("followingCount"),
            isFollowing = j.optBoolean("isFollowing"),
            isMe = isMe,
            posts = posts,
            postCount = if (!isMe) 0 else if (postCount > 0) postCount else posts.size,
            connection = str(j, "connection")
                ?: if (j.optBoolean("isFollowing")) "connected" else "none",
        )
    }

    /**
     * A missing or blank displayName falls back to the username.
     */
    private fun person(o: JSONObject) = Person(
        o.optString("username"),
        str(o, "displayName") ?: o.optString("username"),
        str(o, "avatarUrl"),
    )

    /**
     * Goes through pending, so an unrouted list shows NOT_LIVE. A reply without a people array
     * gives an empty list.
     */
    private suspend fun people(path: String): List<Person> {
        val a = pending("GET", path).optJSONArray("people")
        return if (a == null) emptyList() else (0 until a.length()).map { person(a.getJSONObject(it)) }
    }

    /**
     * Both lists share one parser and differ only in path.
     */
    suspend fun followers() = people("/me/followers")
    suspend fun following() = people("/me/following")

    // ── Connections ─────────────────────────────────────────────────────

    data class Connection(
        val username: String,
        val displayName: String,
        val avatarUrl: String?,
        val status: String,
        val direction: String,
    )

    /**
     * Reads the same people array as people, and also keeps status and direction as the server
     * sends them. Either one is an empty string when absent.
     */
    suspend fun connections(): List<Connection> {
        val a = pending("GET", "/me/connections").optJSONArray("people")
        return if (a == null) emptyList() else (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Connection(
                o.optString("username"),
                str(o, "displayName") ?: o.optString("username"),
                str(o, "avatarUrl"),
                o.optString("status"),
                o.optString("direction"),
            )
        }
    }

    /**
     * Returns the new connection state, or "out" when the reply does not say.
     */
    suspend fun requestConnection(username: String): String {
        val j = pending("POST", "/connections", JSONObject().put("username", username))
        return j.optString("connection", "out")
    }

    /**
     * Returns the new state, or "connected" when the reply does not say.
     */
    suspend fun acceptConnection(username: String): String {
        val j = pending("POST", "/connections/accept", JSONObject().put("username", username))
        return j.optString("connection", "connected")
    }

    suspend fun removeConnection(username: String) {
        // The username is URL-encoded here because it is part of the path. The reply is discarded.
        pending("DELETE", "/connections/${java.net.URLEncoder.encode(username, "UTF-8")}")
    }

    // ── Transcript / captions ───────────────────────────────────────────

    suspend fun transcript(postId: String): Transcript {
        // Segment start and end come from optDouble, which gives NaN when a key is missing.
        val j = call("GET", "/posts/$postId/transcript")
        val arr = j.optJSONArray("segments")
        // Segments are mapped first, and those with blank text are then dropped, so the list can
        // be shorter than the server's array.
        val segments = (0 until (arr?.length() ?: 0)).map {
            val o = arr!!.getJSONObject(it)
            TranscriptLine(o.optDouble("start"), o.optDouble("end"), o.optString("text"))
        }.filter { it.text.isNotBlank() }
        // The full text is kept separately from the segments, and is an empty string when absent.
        return Transcript(j.optString("text"), segments)
    }

    // ── Creator posts, paged ────────────────────────────────────────────

    /** Returns this creator's posts plus the cursor for the next page. */
    suspend fun creatorPosts(
        username: String,
        before: Long? = null,
        limit: Int = 24,
    ): Pair<List<Post>, Long?> {
        // The first page sends no before parameter. Later pages pass back the cursor this method
        // returned.
        val cursor = if (before == null) "" else "&before=$before"
        val j = call("GET", "/profiles/$username/posts?limit=$limit$cursor")
        // A missing, null, zero or negative nextBefore gives a null cursor, and the caller stops
        // there. For example, nextBefore 0 ends paging and 1700 asks for the page before 1700.
        val next = if (j.isNull("nextBefore")) null else j.optLong("nextBefore").takeIf { it > 0 }
        return posts(j.optJSONArray("posts")) to next
    }

    // ── Engagement ──────────────────────────────────────────────────────

    private fun reactionState(o: JSONObject): ReactionState {
        // All three arrays are optional. Each missing one gives an empty list, since its range is
        // empty and the !! below is never reached.
        val mine = o.optJSONArray("mineEmojis")
        val top = o.optJSONArray("top")
        val timed = o.optJSONArray("timed")
        return ReactionState(
            count = o.optInt("count"),
            mine = (0 until (mine?.length() ?: 0)).map { mine!!.getString(it) },
            top = (0 until (top?.length() ?: 0)).map {
                val e = top!!.getJSONObject(it)
                // Each top entry becomes a pair of emoji and count, with count 0 when absent.
                e.optString("emoji") to e.optInt("count")
            },
            timed = (0 until (timed?.length() ?: 0)).map {
                val e = timed!!.getJSONObject(it)
                // Each timed entry pairs an emoji with the video second it was placed at.
                e.optString("emoji") to e.optDouble("videoTimeSec")
            },
        )
    }

    /**
     * Fetches the same shape that toggleReaction returns, so one parser serves both.
     */
    suspend fun reactions(postId: String): ReactionState =
        reactionState(call("GET", "/posts/$postId/reactions"))

    /** One tap = toggle. Returns the updated state to repaint from. */
    suspend fun toggleReaction(postId: String, emoji: String, t: Double): ReactionState =
        reactionState(
            call(
                "POST", "/posts/$postId/reactions/toggle",
                JSONObject().put("emoji", emoji).put("videoTimeSec", t),
            ),
        )

    suspend fun follow(username: String) {
        // The username goes in the body here, while unfollow puts it in the path.
        call("POST", "/follow", JSONObject().put("username", username))
    }

    suspend fun unfollow(username: String) {
        call("DELETE", "/follow/$username")
    }

    /** The emoji available for reactions. */
    suspend fun emojis(): List<String> {
        // A reply without an emojis array gives an empty list.
        val a = call("GET", "/reactions/emojis").optJSONArray("emojis")
        return if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }
    }

    /** Adds a reaction at video time [t], in seconds. */
    suspend fun react(postId: String, emoji: String, t: Double) {
        // The reply is discarded, unlike toggleReaction, so the caller has no updated state to
        // show.
        call(
            "POST", "/posts/$postId/reactions",
            JSONObject().put("emoji", emoji).put("videoTimeSec", t),
        )
    }

    /** Sends watch progress. */
    suspend fun watch(postId: String, watchedMs: Long, durationMs: Long, completed: Boolean, rewatch: Boolean) {
        // Any exception thrown by the request is held in the discarded Result, so the caller never
        // sees a failure.
        runCatching {
            call(
                "POST", "/posts/$postId/watch",
                JSONObject()
                    .put("watchedMs", watchedMs)
                    .put("durationMs", durationMs)
                    .put("completed", completed)
                    .put("rewatch", rewatch),
            )
        } // failures are ignored
    }

    // ── Comments ────────────────────────────────────────────────────────

    private fun comment(o: JSONObject): Comment {
        // A missing author object gives empty username fields. The displayName falls back to the
        // username.
        val a = o.optJSONObject("author") ?: JSONObject()
        return Comment(
            id = o.optString("id"),
            username = a.optString("username"),
            displayName = str(a, "displayName") ?: a.optString("username"),
            avatarUrl = str(a, "avatarUrl"),
            body = o.optString("body"),
            createdAt = o.optLong("createdAt"),
            mine = o.optBoolean("mine"),
            replyCount = o.optInt("replyCount"),
        )
    }

    /**
     * Top-level comments. Replies are fetched one comment at a time through replies.
     */
    suspend fun comments(postId: String): List<Comment> {
        val a = call("GET", "/posts/$postId/comments").optJSONArray("comments")
        return if (a == null) emptyList() else (0 until a.length()).map { comment(a.getJSONObject(it)) }
    }

    suspend fun replies(commentId: String): List<Comment> {
        // Reads the same comments key and uses the same mapper as comments.
        val a = call("GET", "/comments/$commentId/replies").optJSONArray("comments")
        return if (a == null) emptyList() else (0 until a.length()).map { comment(a.getJSONObject(it)) }
    }

    /** Top-level when `parent` is null, else a reply. */
    suspend fun addComment(postId: String, body: String, parent: String?) {
        val payload = JSONObject().put("body", body)
        // parentCommentId is sent only for a reply. A top-level comment leaves the key out
        // entirely.
        if (parent != null) payload.put("parentCommentId", parent)
        call("POST", "/posts/$postId/comments", payload)
    }

    suspend fun deleteComment(id: String) {
        call("DELETE", "/comments/$id")
    }

    suspend fun editComment(id: String, body: String) {
        call("POST", "/comments/$id/edit", JSONObject().put("body", body))
    }

    suspend fun editCaption(postId: String, caption: String): String {
        // Returns the caption the server stored, or an empty string when the reply leaves it out.
        val j = call("POST", "/posts/$postId/caption", JSONObject().put("caption", caption))
        return j.optString("caption")
    }

    suspend fun deletePost(postId: String) {
        call("DELETE", "/posts/$postId")
    }

    /**
     * Returns the raw reply without mapping, so the caller reads its own fields.
     */
    suspend fun status(postId: String): JSONObject = call("GET", "/posts/$postId/status")

    // ── Publish (multipart) ─────────────────────────────────────────────

    /**
     * Step 1: open an upload session. Returns where the parts go.
     *
     * If the server answers a 4xx while [relatedToPostId] is set, the session
     * is opened again without it.
     */
    suspend fun startUpload(
        durationSec: Double,
        relatedToPostId: String? = null,
    ): UploadTicket {
        // The mime type and file name are fixed, so every upload is declared as an MP4 recording.
        val payload = JSONObject()
            .put("durationSec", durationSec)
            .put("mimeType", "video/mp4")
            .put("fileName", "recording.mp4")
        // A blank id is not sent. It still counts as set for the retry below, because that check
        // only tests for null.
        if (!relatedToPostId.isNullOrBlank()) {
            payload.put("relatedToPostId", relatedToPostId)
        }
        val r = try {
            call("POST", "/posts/start", payload)
        } catch (e: ApiException) {
            // On any 4xx with an id given, the session is opened once more without it. The retry
            // passes null, so it cannot recurse again; other codes, and 4xx without an id, are
            // rethrown.
            if (relatedToPostId != null && e.code in 400..499) return startUpload(durationSec, null)
            throw e
        }
        // getJSONObject and getString throw JSONException when a key is missing. partSize defaults
        // to 8 × 1024 × 1024 = 8,388,608 bytes.
        val up = r.getJSONObject("upload")
        return UploadTicket(
            postId = r.getString("postId"),
            assetId = r.getString("assetId"),
            ingestUrl = up.getString("ingestUrl"),
            token = up.getString("token"),
            partSize = up.optLong("partSize", 8 * 1024 * 1024),
        )
    }

    /** Step 3: tell the server the parts are all in. */
    suspend fun markUploaded(t: UploadTicket, r: R2Upload.Result, durationSec: Double) {
        // Sends the ticket's assetId and token with the part count and byte size from the upload
        // result. The post id goes in the path.
        call(
            "POST", "/posts/${t.postId}/uploaded",
            JSONObject()
                .put("durationSec", durationSec)
                .put("assetId", t.assetId)
                .put("token", t.token)
                .put("partCount", r.partCount)
                .put("byteSize", r.byteSize),
        )
    }

    /**
     * One direct-message thread as listed. displayName and preview are empty strings when absent.
     */
    data class SanityThread(
        val id: String,
        val username: String,
        val displayName: String,
        val avatarUrl: String?,
        val lastMessageAt: Long,
        val preview: String,
    )

    /**
     * One direct-message item. kind, url and transcriptStatus are kept as the server sends them.
     */
    data class SanityMessage(
        val id: String,
        val mine: Boolean,
        val kind: String,
        val url: String?,
        val durationSec: Double,
        val transcript: String?,
        val transcriptStatus: String?,
        val createdAt: Long,
        val replyToMessageId: String?,
        val senderName: String,
        val senderUsername: String,
        val senderAvatar: String?,
    )

    suspend fun sanityThreads(): List<SanityThread> {
        /**
         * A reply without a threads array returns an empty list at once.
         */
        val a = pending("GET", "/sanity/dms").optJSONArray("threads") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            SanityThread(
                id = o.optString("id"),
                username = o.optString("username"),
                displayName = o.optString("displayName"),
                avatarUrl = str(o, "avatarUrl"),
                lastMessageAt = o.optLong("lastMessageAt"),
                preview = o.optString("preview"),
            )
        }
    }

    suspend fun sanityMessages(conversationId: String): List<SanityMessage> {
        // A reply without a messages array gives an empty list. A missing durationSec becomes NaN
        // through optDouble.
        val a = pending("GET", "/sanity/dms/$conversationId").optJSONArray("messages") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            SanityMessage(
                id = o.optString("id"),
                mine = o.optBoolean("mine"),
                kind = o.optString("kind"),
                url = str(o, "url"),
                durationSec = o.optDouble("durationSec"),
                transcript = str(o, "transcript"),
                transcriptStatus = str(o, "transcriptStatus"),
                createdAt = o.optLong("createdAt"),
                replyToMessageId = str(o, "replyToMessageId"),
                senderName = o.optString("senderName"),
                senderUsername = o.optString("senderUsername"),
                senderAvatar = str(o, "senderAvatar"),
            )
        }
    }

    suspend fun startSanityMedia(
        username: String,
        kind: String,
        durationSec: Double,
        mimeType: String,
    ): UploadTicket {
        // The mime type and kind come from the caller, unlike startUpload, which fixes them.
        val j = pending(
            "POST",
            "/sanity/dms/start",
            JSONObject()
                .put("username", username)
                .put("kind", kind)
                .put("durationSec", durationSec)
                .put("mimeType", mimeType),
        )
        val up = j.getJSONObject("upload")
        // Here postId carries the conversationId, and commitSanityMedia takes that value back as
        // its first argument.
        return UploadTicket(
            postId = j.getString("conversationId"),
            assetId = j.getString("assetId"),
            ingestUrl = up.getString("ingestUrl"),
            token = up.getString("token"),
            partSize = up.optLong("partSize", 8 * 1024 * 1024),
        )
    }

    suspend fun commitSanityMedia(
        conversationId: String,
        assetId: String,
        token: String,
        partCount: Int,
        byteSize: Long,
        kind: String,
        durationSec: Double,
        replyToMessageId: String?,
    ) {
        val body = JSONObject()
            .put("conversationId", conversationId)
            .put("assetId", assetId)
            .put("token", token)
            .put("partCount", partCount)
            .put("byteSize", byteSize)
            .put("kind", kind)
            .put("durationSec", durationSec)
        // replyToMessageId is sent only when it is non-blank.
        if (!replyToMessageId.isNullOrBlank()) body.put("replyToMessageId", replyToMessageId)
        pending("POST", "/sanity/dms/commit", body)
    }

    /**
     * The only call made with authed set to false. The step is placed in the path as given, and
     * the raw reply is returned.
     */
    suspend fun auth(step: String, body: JSONObject): JSONObject =
        call("POST", "/auth/$step", body, authed = false)

    /** Marks you online. Failures are ignored, like [watch]. */
    suspend fun pingPresence() {
        // Any exception is dropped, so a failed ping leaves no trace for the caller.
        runCatching {
            call("POST", "/me/presence", JSONObject().put("online", true))
        }
    }

    // ── Notifications panel ─────────────────────────────────────────────
    data class Note(
        val id: String,
        val kind: String,
        val title: String,
        val body: String,
        val read: Boolean,
    )

    suspend fun notifications(): List<Note> {
        /**
         * A reply without a notifications array gives an empty list. Missing fields become empty
         * strings or false.
         */
        val a = call("GET", "/notifications").optJSONArray("notifications") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Note(
                id = o.optString("id"),
                kind = o.optString("kind"),
                title = o.optString("title"),
                body = o.optString("body"),
                read = o.optBoolean("read"),
            )
        }
    }

    /** Saves the bio on the server. */
    suspend fun updateBio(bio: String) {
        // The reply is discarded. An unrouted endpoint surfaces as NOT_LIVE.
        pending("POST", "/me/bio", JSONObject().put("bio", bio))
    }

    /** Starts an avatar upload. Ticket.postId carries the assetId for the commit step. */
    suspend fun startAvatar(mimeType: String): UploadTicket {
        // Both postId and assetId are set to the assetId, which is what commitAvatar needs.
        val r = pending("POST", "/me/avatar/start", JSONObject().put("mimeType", mimeType))
        val up = r.getJSONObject("upload")
        return UploadTicket(
            postId = r.getString("assetId"),
            assetId = r.getString("assetId"),
            ingestUrl = up.getString("ingestUrl"),
            token = up.getString("token"),
            partSize = up.optLong("partSize", 8 * 1024 * 1024),
        )
    }

    /**
     * The asset id and token must be the ones from startAvatar's ticket.
     */
    suspend fun commitAvatar(assetId: String, token: String, partCount: Int, byteSize: Long) {
        pending(
            "POST",
            "/me/avatar/commit",
            JSONObject()
                .put("assetId", assetId)
                .put("token", token)
                .put("partCount", partCount)
                .put("byteSize", byteSize),
        )
    }

    // ── Clubs ───────────────────────────────────────────────────────────

    data class Club(
        val id: String,
        val title: String,
        val description: String,
        val bannerUrl: String?,
        val owner: Boolean,
        val member: Boolean,
        // Null when the server doesn't send them.
        val memberCount: Int? = null,
        val ownerName: String? = null,
        val ownerUsername: String? = null,
        val ownerAvatar: String? = null,
    )

    /** A voice clip posted in a club. */
    data class ClubVoice(
        val id: String,
        val url: String?,
        val durationSec: Double,
        val createdAt: Long,
        val authorName: String,
        // Optional; may be missing from the response.
        val authorUsername: String? = null,
        val authorAvatar: String? = null,
        val transcript: String? = null,
        val transcriptStatus: String? = null,
    )

    /**
     * Each owner field prefers the nested ownerProfile and falls back to the flat field. A blank
     * nested value also counts as missing.
     */
    private fun club(o: JSONObject): Club {
        val owner = o.optJSONObject("ownerProfile")
        val ownerName = owner?.optString("displayName")?.takeIf { it.isNotBlank() }
            ?: str(o, "ownerName")
        val ownerUser = owner?.optString("username")?.takeIf { it.isNotBlank() }
            ?: str(o, "ownerUsername")
        return Club(
            id = o.optString("id"),
            title = o.optString("title"),
            description = o.optString("description"),
            bannerUrl = str(o, "bannerUrl"),
            owner = o.optBoolean("owner"),
            member = o.optBoolean("member"),
            memberCount = ((o.opt("memberCount") ?: o.opt("members")) as? Number)?.toInt(),
            ownerName = ownerName,
            ownerUsername = ownerUser,
            ownerAvatar = owner?.let { str(it, "avatarUrl") } ?: str(o, "ownerAvatarUrl"),
        )
    }

    suspend fun clubs(mine: Boolean, q: String): List<Club> {
        // mine is sent as "1" or "0". The search text is URL-encoded, so an empty q sends an empty
        // parameter.
        val path = "/clubs?mine=${if (mine) "1" else "0"}&q=${java.net.URLEncoder.encode(q, "UTF-8")}"
        // A reply without a clubs array gives an empty list.
        val a = pending("GET", path).optJSONArray("clubs") ?: return emptyList()
        return (0 until a.length()).map { club(a.getJSONObject(it)) }
    }

    /**
     * getJSONObject throws when the reply has no club object.
     */
    suspend fun club(id: String): Club = club(pending("GET", "/clubs/$id").getJSONObject("club"))

    /** A club's posts and voice clips. */
    suspend fun clubItems(id: String): Pair<List<Post>, List<ClubVoice>> {
        // Posts and voices are parsed separately, and a missing array gives an empty list on its
        // own side.
        val j = pending("GET", "/clubs/$id/items")
        val posts = posts(j.optJSONArray("posts"))
        val a = j.optJSONArray("voices")
        val voices = if (a == null) emptyList() else (0 until a.length()).map {
            val o = a.getJSONObject(it)
            ClubVoice(
                id = o.optString("id"),
                url = str(o, "url"),
                durationSec = o.optDouble("durationSec"),
                createdAt = o.optLong("createdAt"),
                // Author comes from the nested `author` object, else the flat fields.
                authorName = o.optJSONObject("author")?.optString("displayName")?.takeIf { it.isNotBlank() }
                    ?: o.optString("authorName"),
                authorUsername = o.optJSONObject("author")?.optString("username")?.takeIf { it.isNotBlank() }
                    ?: str(o, "authorUsername"),
                authorAvatar = o.optJSONObject("author")?.optString("avatarUrl")?.takeIf { it.isNotBlank() }
                    ?: str(o, "authorAvatar"),
                transcript = str(o, "transcript"),
                transcriptStatus = str(o, "transcriptStatus"),
            )
        }
        // The first part of the pair holds the posts and the second holds the voice clips.
        return posts to voices
    }

    suspend fun createClub(title: String, description: String): String {
        // Returns the new club's id, or an empty string when the reply omits it.
        val j = pending("POST", "/clubs", JSONObject().put("title", title).put("description", description))
        return j.optString("id")
    }

    suspend fun updateClub(id: String, title: String, description: String) {
        pending("POST", "/clubs/$id", JSONObject().put("title", title).put("description", description))
    }

    /**
     * Neither call sends a body, and the reply is discarded.
     */
    suspend fun joinClub(id: String) { pending("POST", "/clubs/$id/join") }
    suspend fun leaveClub(id: String) { pending("POST", "/clubs/$id/leave") }

    suspend fun attachClubPost(id: String, postId: String) {
        // Links an existing post to the club by its id.
        pending("POST", "/clubs/$id/posts", JSONObject().put("postId", postId))
    }

    /**
     * Shared by the club voice and banner starts. Like startAvatar, it sets both postId and
     * assetId to the assetId.
     */
    private fun ticket(r: JSONObject): UploadTicket {
        val up = r.getJSONObject("upload")
        return UploadTicket(
            postId = r.getString("assetId"),
            assetId = r.getString("assetId"),
            ingestUrl = up.getString("ingestUrl"),
            token = up.getString("token"),
            partSize = up.optLong("partSize", 8 * 1024 * 1024),
        )
    }

    /**
     * Voice clips are declared as audio/mp4, and the duration is sent with the start.
     */
    suspend fun startClubVoice(id: String, durationSec: Double): UploadTicket =
        ticket(
            pending(
                "POST", "/clubs/$id/voice/start",
                JSONObject().put("durationSec", durationSec).put("mimeType", "audio/mp4"),
            ),
        )

    /**
     * Sends the ticket's assetId and token. The duration is sent again at commit time.
     */
    suspend fun commitClubVoice(id: String, t: UploadTicket, partCount: Int, byteSize: Long, durationSec: Double) {
        pending(
            "POST", "/clubs/$id/voice/commit",
            JSONObject()
                .put("assetId", t.assetId)
                .put("token", t.token)
                .put("partCount", partCount)
                .put("byteSize", byteSize)
                .put("durationSec", durationSec),
        )
    }

    /**
     * Banners are declared as image/jpeg, whatever the picked image is.
     */
    suspend fun startClubBanner(id: String): UploadTicket =
        ticket(pending("POST", "/clubs/$id/banner/start", JSONObject().put("mimeType", "image/jpeg")))

    /**
     * Same body as commitAvatar, but the club id is in the path.
     */
    suspend fun commitClubBanner(id: String, t: UploadTicket, partCount: Int, byteSize: Long) {
        pending(
            "POST",
            "/clubs/$id/banner/commit",
            JSONObject()
                .put("assetId", t.assetId)
                .put("token", t.token)
                .put("partCount", partCount)
                .put("byteSize", byteSize),
        )
    }

    /** Starts transcription for a DM voice message. Returns the status. */
    suspend fun transcribeDmVoice(conversationId: String, messageId: String): String =
        pending("POST", "/sanity/dms/$conversationId/messages/$messageId/transcribe").optString("status")

    /** Starts transcription for a club voice item. Returns the status. */
    suspend fun transcribeClubVoice(itemId: String): String =
        pending("POST", "/clubs/items/$itemId/transcribe").optString("status")

    /** Deletes your own message from a DM thread. */
    suspend fun deleteSanityMessage(messageId: String) {
        // The conversation segment is the fixed text x, so only messageId picks the message.
        pending("DELETE", "/sanity/dms/x/messages/$messageId")
    }

    // ── Auth ────────────────────────────────────────────────────────────

    /**
     * POST to the token endpoint. Throws an [ApiException] with the server's
     * code when the grant is rejected.
     */
    fun tokenRequest(body: JSONObject): JSONObject {
        // This is not suspend and calls execute, so it blocks the calling thread. It does not go
        // through call, and use closes the response on every path.
        http.newCall(
            Request.Builder()
                .url("$base/auth/token")
                .post(body.toString().toRequestBody(json))
                .build(),
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The error text is the body's error field. A body that is not JSON gives "Sign in
            // failed", while JSON without that field gives an empty message.
            if (!resp.isSuccessful) {
                val msg = runCatching { JSONObject(text).optString("error") }
                    .getOrElse { "Sign in failed" }
                throw ApiException(resp.code, msg)
            }
            // A successful body that is not a JSON object makes this constructor throw
            // JSONException.
            return JSONObject(text)
        }
    }

}
