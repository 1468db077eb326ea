// Stand-in for the gateway's media side: the multipart ingest endpoint that data/R2Upload.kt talks
// to (ops begin / signParts / complete, parts PUT to the signed part URLs), the stored bytes served
// back at their URLs, the processing step that gives a post its poster, and the app release that
// the update check (data.Updater) reads from `/app/release`.
package stubs.gateway

import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/** Stored bytes, served at `/media/<id>.<ext>`. */
internal class Blob(val id: String, val type: String, val bytes: ByteArray) {
    val ext: String get() = when (type.substringBefore(';').trim()) {
        "video/mp4" -> "mp4"
        "audio/mp4", "audio/m4a", "audio/aac" -> "m4a"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "bin"
    }
}

/** One upload handed out by a `…/start` call, finished by the matching commit call. */
internal class Slot(
    val assetId: String,
    val token: String,
    val owner: Account,
    val purpose: String,
    val target: String,
    val type: String,
) {
    var uploadId: String? = null
    var byteSize = 0L
    val parts = sortedMapOf<Int, Pair<ByteArray, String>>()
    var blob: Blob? = null
    var committed = false
    val partCount: Int get() = ((byteSize + Media.PART - 1) / Media.PART).toInt()
}

internal class Media(private val gw: Gateway) {
    private class Release(val id: String, val code: Int, val name: String, val notes: String, val bytes: ByteArray, val sha256: String)

    private val blobs = HashMap<String, Blob>()
    private val slots = HashMap<String, Slot>()
    private val byToken = HashMap<String, Slot>()
    private val byUpload = HashMap<String, Slot>()
    private val key = SecretKeySpec(gw.secret().toByteArray(), "HmacSHA256")
    private var release: Release? = null

    fun store(type: String, bytes: ByteArray): Blob = Blob(gw.id("m"), type, bytes).also { blobs[it.id] = it }

    fun url(b: Blob?): String? = b?.let { "${gw.root}/media/${it.id}.${it.ext}" }

    fun slot(owner: Account, purpose: String, target: String, type: String): Slot {
        val s = Slot(gw.id("a"), gw.secret(), owner, purpose, target, type.ifBlank { "application/octet-stream" })
        slots[s.assetId] = s
        byToken[s.token] = s
        return s
    }

    /** The `upload` object of a `…/start` answer. */
    fun upload(s: Slot) = obj("ingestUrl" to "${gw.root}/ingest", "token" to s.token, "partSize" to PART)

    /** The assembled bytes of a finished upload, checked against a commit call's fields. */
    fun take(c: Call, purpose: String, target: String): Blob {
        val s = slots[c.need("assetId")] ?: fail(404, "No such upload")
        if (s.token != c.s("token") || s.purpose != purpose || s.target != target) fail(400, "This upload belongs elsewhere")
        if (s.owner != c.me) fail(403, "This upload isn't yours")
        if (s.committed) fail(409, "This upload is already used")
        val b = s.blob ?: fail(400, "The upload isn't complete")
        if (c.json.optLong("byteSize") != b.bytes.size.toLong() || c.json.optInt("partCount") != s.partCount) {
            fail(400, "The upload's size doesn't match")
        }
        s.committed = true
        byToken.remove(s.token)
        return b
    }

    private fun sign(uploadId: String, part: Int): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return mac.doFinal("$uploadId:$part".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun ingest(c: Call): Any {
        val s = byToken[c.s("token")] ?: fail(403, "This upload token isn't valid")
        if (s.blob != null) fail(409, "This upload is already complete")
        return when (c.s("op")) {
            "begin" -> {
                val size = c.json.optLong("byteSize")
                if (size <= 0) fail(400, "Nothing to upload")
                // The same file again resumes: the parts already stored are reported back.
                if (s.uploadId == null || s.byteSize != size) {
                    s.uploadId?.let { byUpload.remove(it) }
                    s.uploadId = gw.id("up")
                    s.byteSize = size
                    s.parts.clear()
                    byUpload[s.uploadId!!] = s
                }
                obj(
                    "uploadId" to s.uploadId, "partSize" to PART, "concurrency" to 4,
                    "stored" to arr(s.parts.map { (n, p) -> arr(listOf(n, p.first.size, p.second)) }),
                )
            }
            "signParts" -> {
                val up = c.need("uploadId")
                if (up != s.uploadId) fail(404, "No such upload")
                val start = c.json.optInt("start", -1)
                val count = c.json.optInt("count")
                if (start < 0 || count !in 1..32 || start + count > s.partCount) fail(400, "Those parts don't exist")
                val urls = (start + 1..start + count).map { n -> "${gw.root}/ingest/part?upload=$up&part=$n&sig=${sign(up, n)}" }
                obj("urls" to arr(urls))
            }
            "complete" -> {
                if (c.s("uploadId") != s.uploadId) fail(404, "No such upload")
                val given = c.json.optJSONArray("parts") ?: fail(400, "Missing parts")
                if (given.length() != s.partCount) fail(400, "Expected ${s.partCount} parts, got ${given.length()}")
                val out = ByteArrayOutputStream()
                for (i in 0 until given.length()) {
                    val g = given.getJSONObject(i)
                    val stored = s.parts[i + 1]
                    if (g.optInt("partNumber") != i + 1 || stored == null || stored.second != g.optString("etag")) {
                        fail(400, "Part ${i + 1} is missing or changed")
                    }
                    out.write(stored.first)
                }
                s.blob = store(s.type, out.toByteArray())
                s.parts.clear()
                byUpload.remove(s.uploadId)
                obj("ok" to true, "assetId" to s.assetId, "byteSize" to s.byteSize)
            }
            else -> fail(400, "Unknown op")
        }
    }

    private fun part(c: Call): Reply {
        val up = c.query["upload"].orEmpty()
        val n = c.query["part"]?.toIntOrNull() ?: fail(400, "Missing part")
        if (c.query["sig"] != sign(up, n)) fail(403, "This part URL isn't signed")
        val s = byUpload[up] ?: fail(404, "No such upload")
        if (n !in 1..s.partCount) fail(400, "No part $n")
        val want = if (n < s.partCount) PART else s.byteSize - PART * (s.partCount - 1)
        if (c.body.size.toLong() != want) fail(400, "Part $n should be $want bytes")
        val etag = "\"" + MessageDigest.getInstance("MD5").digest(c.body).joinToString("") { "%02x".format(it) } + "\""
        s.parts[n] = c.body to etag
        return Reply(200, null, ByteArray(0), mapOf("ETag" to etag))
    }

    /** Serves bytes, honouring one `Range: bytes=a-b` so players can seek. */
    private fun serve(c: Call, type: String, bytes: ByteArray): Reply {
        val m = c.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        if (m == null || bytes.isEmpty()) return Reply(200, type, bytes, mapOf("Accept-Ranges" to "bytes"))
        val (a, b) = m.destructured
        val from = if (a.isEmpty()) maxOf(0, bytes.size - (b.toIntOrNull() ?: 0)) else a.toInt()
        val to = if (a.isEmpty() || b.isEmpty()) bytes.size - 1 else minOf(b.toInt(), bytes.size - 1)
        if (from > to || from >= bytes.size) {
            return Reply(416, null, ByteArray(0), mapOf("Content-Range" to "bytes */${bytes.size}"))
        }
        return Reply(
            206, type, bytes.copyOfRange(from, to + 1),
            mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $from-$to/${bytes.size}"),
        )
    }

    /**
     * The processing step's poster. Frames can't be decoded here, so the poster is a picture
     * drawn from the video's digest: the same bytes always give the same poster.
     */
    fun poster(video: Blob): Blob {
        val d = MessageDigest.getInstance("SHA-256").digest(video.bytes)
        fun colour(i: Int) = Color(d[i].toInt() and 0xff, d[i + 1].toInt() and 0xff, d[i + 2].toInt() and 0xff)
        val img = BufferedImage(270, 480, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, colour(0), 270f, 480f, colour(3))
        g.fillRect(0, 0, 270, 480)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return store("image/png", out.toByteArray())
    }

    fun publish(code: Int, name: String, notes: String, bytes: ByteArray, sha256: String?) {
        val digest = sha256 ?: MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        release = Release(gw.id("r"), code, name, notes, bytes, digest)
        gw.log("[release] $name ($code) published, ${bytes.size} bytes")
    }

    fun routes() {
        gw.web("POST", "/ingest") { c -> ingest(c) }
        gw.web("PUT", "/ingest/part") { c -> part(c) }
        gw.web("GET", "/media/{}") { c ->
            val b = blobs[c.p(0).substringBefore('.')] ?: fail(404, "No such file")
            serve(c, b.type, b.bytes)
        }
        // Signed in or not, the update check is answered alike.
        gw.api("GET", "/app/release") { _ ->
            val r = release
            if (r == null) obj("release" to null)
            else obj(
                "release" to obj(
                    "versionCode" to r.code, "versionName" to r.name, "notes" to r.notes,
                    "url" to "${gw.root}/downloads/${r.id}.apk", "sha256" to r.sha256, "size" to r.bytes.size,
                ),
            )
        }
        gw.web("GET", "/downloads/{}") { c ->
            val r = release?.takeIf { c.p(0) == "${it.id}.apk" } ?: fail(404, "No such download")
            serve(c, "application/vnd.android.package-archive", r.bytes)
        }
    }

    companion object {
        /** Small parts, so ordinary recordings really go up in several. */
        const val PART = 256 * 1024L
    }
}
