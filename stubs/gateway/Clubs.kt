// Stand-in gateway, clubs (`/clubs…`): a directory with search and "mine", membership by joining
// and leaving, owner-only edits and banner, video posts attached by their authors, and voice clips
// sent through the same ingest as posts. Speech-to-text isn't here: transcribing a voice clip
// answers the words a test gave the gateway for it (status "ready"), or else that none could be made
// (status "failed").
package stubs.gateway

import org.json.JSONObject

/**
 * Holds clubs in memory with their members, banner, attached posts and voice clips, and Clubs
 * serves the routes over them. Listing and adding items need membership, while edits and the
 * banner need ownership. The owner is a member from creation and can't leave. A post is attached
 * at most once, and only after it has a video. Voice and banner uploads take a media slot first,
 * then commit takes the blob. Transcribing finds the clip across all clubs and stores the text the
 * gateway holds for its id, with status failed when there is none.
 */
internal class Club(val id: String, var title: String, var description: String, val owner: Account, val createdAt: Long) {
    val members = LinkedHashSet<Account>()
    var banner: Blob? = null
    val posts = mutableListOf<PostRec>()
    val voices = mutableListOf<Voice>()
}

internal class Voice(val id: String, val author: Account, val media: Blob, val durationSec: Double, val createdAt: Long) {
    var transcriptStatus: String? = null
    var transcript: String? = null
}

internal class Clubs(private val gw: Gateway) {
    private val clubs = LinkedHashMap<String, Club>()

    private fun club(id: String) = clubs[id] ?: fail(404, "No such club")

    private fun member(id: String, c: Call) = club(id).also { if (c.me !in it.members) fail(403, "Join the club first") }

    private fun owned(id: String, c: Call) = club(id).also { if (it.owner != c.me) fail(403, "Only the club's owner can do that") }

    private fun clubJson(k: Club, me: Account): JSONObject = obj(
        "id" to k.id, "title" to k.title, "description" to k.description, "bannerUrl" to gw.media.url(k.banner),
        "owner" to (k.owner == me), "member" to (me in k.members), "memberCount" to k.members.size,
        "ownerProfile" to gw.social.person(k.owner), "createdAt" to k.createdAt,
    )

    private fun texts(c: Call): Pair<String, String> {
        val title = c.s("title").trim()
        val description = c.s("description").trim()
        if (title.isEmpty()) fail(400, "Give the club a title")
        if (title.length > 80) fail(400, "Keep the title to 80 characters")
        if (description.length > 500) fail(400, "Keep the description to 500 characters")
        return title to description
    }

    fun routes() {
        gw.api("GET", "/clubs") { c ->
            val me = c.me
            val q = c.query["q"].orEmpty().trim()
            val list = clubs.values
                .filter { c.query["mine"] != "1" || me in it.members }
                .filter { q.isEmpty() || it.title.contains(q, true) || it.description.contains(q, true) }
                .sortedByDescending { it.createdAt }
            obj("clubs" to arr(list.map { clubJson(it, me) }))
        }
        gw.api("POST", "/clubs") { c ->
            val (title, description) = texts(c)
            val k = Club(gw.id("club"), title, description, c.me, gw.now())
            k.members += c.me
            clubs[k.id] = k
            obj("id" to k.id, "club" to clubJson(k, c.me))
        }
        // Item routes come before the club-id ones of the same shape.
        gw.api("POST", "/clubs/items/{}/transcribe") { c ->
            val k = clubs.values.firstOrNull { k -> k.voices.any { it.id == c.p(0) } } ?: fail(404, "No such voice clip")
            if (c.me !in k.members) fail(403, "Join the club first")
            val v = k.voices.first { it.id == c.p(0) }
            v.transcript = gw.speech[v.id]
            v.transcriptStatus = if (v.transcript == null) "failed" else "ready"
            obj("status" to v.transcriptStatus)
        }
        gw.api("GET", "/clubs/{}") { c -> obj("club" to clubJson(club(c.p(0)), c.me)) }
        gw.api("POST", "/clubs/{}") { c ->
            val k = owned(c.p(0), c)
            val (title, description) = texts(c)
            k.title = title
            k.description = description
            obj("club" to clubJson(k, c.me))
        }
        gw.api("GET", "/clubs/{}/items") { c ->
            val k = member(c.p(0), c)
            val posts = k.posts.filter { !it.deleted }.sortedBy { it.publishedAt }
            val voices = k.voices.sortedBy { it.createdAt }.map { v ->
                obj(
                    "id" to v.id, "url" to gw.media.url(v.media), "durationSec" to v.durationSec, "createdAt" to v.createdAt,
                    "author" to gw.social.person(v.author), "transcript" to v.transcript, "transcriptStatus" to v.transcriptStatus,
                )
            }
            obj("posts" to arr(posts.map { gw.social.postJson(it, c.me) }), "voices" to arr(voices))
        }
        gw.api("POST", "/clubs/{}/join") { c ->
            val k = club(c.p(0))
            k.members += c.me
            obj("club" to clubJson(k, c.me))
        }
        gw.api("POST", "/clubs/{}/leave") { c ->
            val k = club(c.p(0))
            if (k.owner == c.me) fail(400, "The owner can't leave their own club")
            k.members -= c.me
            obj("club" to clubJson(k, c.me))
        }
        gw.api("POST", "/clubs/{}/posts") { c ->
            val k = member(c.p(0), c)
            val p = gw.social.post(c.need("postId"))
            if (p.owner != c.me) fail(403, "You can only add your own posts")
            if (p.video == null) fail(400, "That post isn't published yet")
            if (p !in k.posts) k.posts += p
            obj("ok" to true)
        }
        gw.api("POST", "/clubs/{}/voice/start") { c ->
            val k = member(c.p(0), c)
            val type = c.s("mimeType")
            if (!type.startsWith("audio/")) fail(400, "A voice clip must be audio")
            val s = gw.media.slot(c.me, "club-voice", k.id, type)
            obj("assetId" to s.assetId, "upload" to gw.media.upload(s))
        }
        gw.api("POST", "/clubs/{}/voice/commit") { c ->
            val k = member(c.p(0), c)
            val media = gw.media.take(c, "club-voice", k.id)
            val seconds = c.json.optDouble("durationSec", 0.0).takeIf { it.isFinite() && it >= 0 } ?: 0.0
            val v = Voice(gw.id("v"), c.me, media, seconds, gw.now())
            k.voices += v
            obj("id" to v.id, "url" to gw.media.url(media))
        }
        gw.api("POST", "/clubs/{}/banner/start") { c ->
            val k = owned(c.p(0), c)
            val type = c.s("mimeType")
            if (!type.startsWith("image/")) fail(400, "A banner must be an image")
            val s = gw.media.slot(c.me, "club-banner", k.id, type)
            obj("assetId" to s.assetId, "upload" to gw.media.upload(s))
        }
        gw.api("POST", "/clubs/{}/banner/commit") { c ->
            val k = owned(c.p(0), c)
            k.banner = gw.media.take(c, "club-banner", k.id)
            obj("club" to clubJson(k, c.me))
        }
    }
}
