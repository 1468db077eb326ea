// Stand-in gateway, direct messages (`/sanity/dms…`): one conversation per pair of accounts, voice
// notes and videos sent through the same ingest as posts, replies, deleting your own message.
// Speech-to-text isn't here: asking for a voice note's transcript answers the words a test gave the
// gateway for it (status "ready"), or else that none could be made (status "failed"); the message
// then carries them in its transcript and transcriptStatus.
package stubs.gateway

import org.json.JSONObject

/**
 * Keeps one conversation per pair of accounts, made on the first start between them in either
 * order. A message is committed after its media upload and may reply only to a message still
 * shown. Committing marks the sender as having read up to that message and notifies the other
 * account. A deleted message drops out of threads, lists, reply checks and transcription. Unread
 * counts the other account's shown messages that are newer than the reader's last open or last
 * send.
 */
internal class Conversation(val id: String, val a: Account, val b: Account) {
    val messages = mutableListOf<Message>()
    val readAt = HashMap<Account, Long>()
    fun other(me: Account) = if (me == a) b else a
    fun shown() = messages.filter { !it.deleted }
}

internal class Message(
    val id: String,
    val sender: Account,
    val kind: String,
    val media: Blob,
    val durationSec: Double,
    val replyTo: String?,
    val createdAt: Long,
) {
    var deleted = false
    var transcriptStatus: String? = null
    var transcript: String? = null
}

internal class Dms(private val gw: Gateway) {
    private val conversations = LinkedHashMap<String, Conversation>()

    private fun conversation(id: String, me: Account): Conversation =
        conversations[id]?.takeIf { it.a == me || it.b == me } ?: fail(404, "No such conversation")

    private fun between(me: Account, other: Account): Conversation =
        conversations.values.firstOrNull { (it.a == me && it.b == other) || (it.a == other && it.b == me) }
            ?: Conversation(gw.id("dm"), me, other).also { conversations[it.id] = it }

    private fun label(kind: String) = if (kind == "video") "Video" else "Voice note"

    private fun messageJson(conv: Conversation, m: Message, me: Account): JSONObject = obj(
        "id" to m.id, "conversationId" to conv.id, "mine" to (m.sender == me), "kind" to m.kind,
        "url" to gw.media.url(m.media), "durationSec" to m.durationSec, "transcript" to m.transcript,
        "transcriptStatus" to m.transcriptStatus, "createdAt" to m.createdAt, "replyToMessageId" to m.replyTo,
        "senderName" to m.sender.displayName, "senderUsername" to m.sender.username,
        "senderAvatar" to gw.media.url(m.sender.avatar),
    )

    fun routes() {
        gw.api("GET", "/sanity/dms") { c ->
            val me = c.me
            val threads = conversations.values.filter { (it.a == me || it.b == me) && it.shown().isNotEmpty() }
                .sortedByDescending { it.shown().last().createdAt }
                .map { conv ->
                    val other = conv.other(me)
                    val last = conv.shown().last()
                    gw.social.person(other).put("id", conv.id).put("lastMessageAt", last.createdAt)
                        .put("preview", (if (last.sender == me) "You: " else "") + label(last.kind))
                        .put("unread", conv.shown().count { it.sender == other && it.createdAt > (conv.readAt[me] ?: 0) })
                }
            obj("threads" to arr(threads))
        }
        gw.api("GET", "/sanity/dms/{}") { c ->
            val conv = conversation(c.p(0), c.me)
            conv.readAt[c.me] = gw.now()
            gw.social.markRead(c.me, "dm_message", conv.id)
            obj("conversationId" to conv.id, "messages" to arr(conv.shown().map { messageJson(conv, it, c.me) }))
        }
        gw.api("POST", "/sanity/dms/start") { c ->
            val me = c.me
            val other = gw.auth.named(c.need("username"))
            if (other == me) fail(400, "You can't message yourself")
            val kind = c.s("kind")
            val type = c.s("mimeType")
            val fits = (kind == "voice" && type.startsWith("audio/")) || (kind == "video" && type.startsWith("video/"))
            if (!fits) fail(400, "Send a voice note (audio) or a video")
            val conv = between(me, other)
            val s = gw.media.slot(me, "dm", "${conv.id}/$kind", type)
            obj("conversationId" to conv.id, "assetId" to s.assetId, "upload" to gw.media.upload(s))
        }
        gw.api("POST", "/sanity/dms/commit") { c ->
            val me = c.me
            val conv = conversation(c.need("conversationId"), me)
            val kind = c.s("kind")
            val replyTo = c.s("replyToMessageId").ifBlank { null }
            if (replyTo != null && conv.shown().none { it.id == replyTo }) fail(404, "The message you reply to is gone")
            val media = gw.media.take(c, "dm", "${conv.id}/$kind")
            val seconds = c.json.optDouble("durationSec", 0.0).takeIf { it.isFinite() && it >= 0 } ?: 0.0
            val m = Message(gw.id("msg"), me, kind, media, seconds, replyTo, gw.now())
            conv.messages += m
            conv.readAt[me] = m.createdAt
            gw.social.notify(conv.other(me), "dm_message", me.displayName, "Sent you a ${label(kind).lowercase()}", me, conv.id)
            obj("conversationId" to conv.id, "message" to messageJson(conv, m, me))
        }
        gw.api("POST", "/sanity/dms/{}/messages/{}/transcribe") { c ->
            val conv = conversation(c.p(0), c.me)
            val m = conv.shown().firstOrNull { it.id == c.p(1) } ?: fail(404, "No such message")
            if (m.kind != "voice") fail(400, "Only voice notes can be transcribed")
            m.transcript = gw.speech[m.id]
            m.transcriptStatus = if (m.transcript == null) "failed" else "ready"
            obj("status" to m.transcriptStatus)
        }
        // The app sends a placeholder conversation id; the message id alone finds the message.
        gw.api("DELETE", "/sanity/dms/{}/messages/{}") { c ->
            val me = c.me
            val m = conversations.values.filter { it.a == me || it.b == me }.flatMap { it.shown() }
                .firstOrNull { it.id == c.p(1) } ?: fail(404, "No such message")
            if (m.sender != me) fail(403, "You can only delete your own messages")
            m.deleted = true
            obj("ok" to true)
        }
    }
}
