package com.nordenia.network.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Durable local store of posts and child -> parent post links. Kept as flat
// JSON blobs in app-private prefs.
object RelationStore {

    private const val FILE = "relations"
    private const val KEY_POSTS = "posts"
    private const val KEY_LINKS = "links"

    private var prefs: SharedPreferences? = null

    // id -> Post.
    private val posts = HashMap<String, Post>()

    // Child -> parent relations, local only.
    private val links = HashMap<String, String>()

    // Idempotent; safe to call every process start.
    fun init(ctx: Context) {
        if (prefs != null) return
        val p = ctx.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Assigned before parsing, so if either blob fails to parse, init throws and every later
        // call returns early with nothing loaded.
        prefs = p
        p.getString(KEY_LINKS, null)?.let {
            val o = JSONObject(it)
            val keys = o.keys()
            while (keys.hasNext()) { val k = keys.next(); links[k] = o.optString(k) }
        }
        p.getString(KEY_POSTS, null)?.let {
            val a = JSONArray(it)
            // Entries with a blank id decode to null and are dropped; a repeated id keeps the last
            // one read.
            for (i in 0 until a.length()) decode(a.getJSONObject(i))?.let { post -> posts[post.id] = post }
        }
    }

    // Persist a real post (samples and blank ids are skipped). The whole
    // blob is rewritten on every put.
    fun put(post: Post) {
        if (post.sample || post.id.isBlank()) return
        posts[post.id] = post
        val a = JSONArray()
        // HashMap iteration order, so the stored array order is arbitrary.
        for (p in posts.values) a.put(encode(p))
        // Before init prefs is null, so the post stays in memory only; the next put after init
        // writes it along with the rest.
        prefs?.edit()?.putString(KEY_POSTS, a.toString())?.apply()
    }

    fun get(id: String): Post? = posts[id]

    // Records a child -> parent relation. Only non-blank edges are stored.
    fun bind(childId: String, parentId: String) {
        if (childId.isBlank() || parentId.isBlank()) return
        links[childId] = parentId
        val o = JSONObject()
        for ((k, v) in links) o.put(k, v)
        // Like put, the whole links object is rewritten, and apply writes asynchronously.
        prefs?.edit()?.putString(KEY_LINKS, o.toString())?.apply()
    }

    fun parentOf(childId: String): String? = links[childId]

    // --- serdes: the flat Post fields that are persisted ---

    private fun encode(p: Post): JSONObject = JSONObject()
        .put("id", p.id)
        .put("username", p.author.username)
        .put("displayName", p.author.displayName)
        .put("avatarUrl", p.author.avatarUrl ?: JSONObject.NULL)
        .put("firstName", p.author.firstName)
        .put("lastName", p.author.lastName)
        .put("videoUrl", p.videoUrl ?: JSONObject.NULL)
        .put("hlsUrl", p.hlsUrl ?: JSONObject.NULL)
        .put("posterUrl", p.posterUrl ?: JSONObject.NULL)

    private fun decode(o: JSONObject): Post? {
        val id = o.optString("id")
        if (id.isBlank()) return null
        // reactions/counts are deliberately not preserved; they come back as zero.
        return Post(
            id = id,
            author = Author(
                username = o.optString("username"),
                displayName = o.optString("displayName"),
                avatarUrl = o.optStringOrNull("avatarUrl"),
                false,
                firstName = o.optString("firstName"),
                lastName = o.optString("lastName"),
            ),
            hlsUrl = o.optStringOrNull("hlsUrl"),
            posterUrl = o.optStringOrNull("posterUrl"),
            0.0,
            0,
            0,
            videoUrl = o.optStringOrNull("videoUrl"),
        )
    }

    /**
     * An explicit JSON null and a blank string both read as null, so an empty URL comes back as
     * null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).ifBlank { null }
}
