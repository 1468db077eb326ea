// Stand-in for the app's mobile API gateway (the server behind Api.base, ".../mobile/v1"), which
// cannot be had here. Written from the app's callers only: data/Api.kt, data/CallRequest.kt,
// data/Billing.kt, data/AuthStore.kt (token endpoint and browser sign-in page), data/R2Upload.kt
// (ingest endpoint and part URLs) and the update check (data.Updater). In-memory state, the JDK's
// own HTTP server, bound to 127.0.0.1 only.
//
// Areas: Auth.kt (sign-in service stand-in, accounts, tokens), Media.kt (ingest, stored bytes,
// app releases), Social.kt (posts, comments, reactions, people, notifications), Dms.kt, Clubs.kt,
// Billing.kt (billing service stand-in).
package stubs.gateway

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An error answered as `{"error": message}` with [status]. */
internal class Fail(val status: Int, message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

/** A non-JSON answer: a page, a redirect, stored bytes. */
internal class Reply(
    val status: Int,
    val type: String?,
    val bytes: ByteArray,
    val headers: Map<String, String> = emptyMap(),
)

internal fun obj(vararg kv: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in kv) o.put(k, v ?: JSONObject.NULL)
    return o
}

internal fun arr(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    items.forEach { a.put(it ?: JSONObject.NULL) }
    return a
}

internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

internal fun html(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal fun page(status: Int, title: String, body: String): Reply = Reply(
    status,
    "text/html; charset=utf-8",
    ("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
        "content=\"width=device-width\"><title>${html(title)}</title></head>" +
        "<body style=\"font-family:sans-serif;max-width:28em;margin:2em auto;padding:0 1em\">" +
        "<h2>${html(title)}</h2>$body</body></html>").toByteArray(),
)

/** Parses `a=b&c=d` (query strings and form bodies). */
internal fun form(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { kv ->
        val i = kv.indexOf('=')
        val k = if (i < 0) kv else kv.substring(0, i)
        val v = if (i < 0) "" else kv.substring(i + 1)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

/** One request: its query, body and the path segments the route captured. */
internal class Call(
    val method: String,
    val query: Map<String, String>,
    val body: ByteArray,
    val params: List<String>,
    private val headers: Headers,
    private val gw: Gateway,
) {
    val json: JSONObject by lazy {
        val text = String(body, Charsets.UTF_8)
        if (text.isBlank()) JSONObject()
        else try { JSONObject(text) } catch (e: JSONException) { fail(400, "The request body isn't JSON") }
    }

    /** The signed-in account; answers 401 when the access token is missing, unknown or expired. */
    val me: Account by lazy { gw.auth.account(bearer()) }

    fun header(name: String): String? = headers.getFirst(name)

    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()

    fun s(k: String): String = if (json.isNull(k)) "" else json.optString(k)
    fun need(k: String): String = s(k).trim().ifEmpty { fail(400, "Missing $k") }
    fun p(i: Int): String = params[i]
}

private class Route(val method: String, val parts: List<String>, val fn: (Call) -> Any)

class Gateway {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()
    private var lastTime = 0L

    /** Every handler runs under this lock; the state below is plain collections. */
    internal val lock = Any()

    internal val auth = Auth(this)
    internal val media = Media(this)
    internal val social = Social(this)
    internal val dms = Dms(this)
    internal val clubs = Clubs(this)
    internal val billing = BillingDesk(this)

    /** The words speech-to-text answers for a post, DM voice note or club voice clip, by its id. */
    internal val speech = HashMap<String, String>()

    val port: Int get() = server?.address?.port ?: error("The gateway isn't started")
    val apiBase: String get() = "http://127.0.0.1:$port/mobile/v1"
    val authorizeUrl: String get() = "http://127.0.0.1:$port/oauth/mobile"
    internal val root: String get() = "http://127.0.0.1:$port"

    init {
        auth.routes()
        media.routes()
        social.routes()
        dms.routes()
        clubs.routes()
        billing.routes()
    }

    /** Binds 127.0.0.1:[port] (0 = a free port) and starts serving. */
    fun start(port: Int = 0): Gateway {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0)
        val p = Executors.newFixedThreadPool(8) { r -> Thread(r, "gateway").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.executor = p
        s.start()
        server = s
        pool = p
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    // ── Hooks for tests (a person reads the same from the log) ─────────────────────────────────

    fun lastCode(address: String): String? = synchronized(lock) { auth.lastCode(address) }

    /** The only way a billing attempt becomes paid. */
    fun markPaid(attemptId: String) = synchronized(lock) { billing.markPaid(attemptId) }

    /** The only way speech-to-text finds [words] in item [id]; without it, none are found. */
    fun setTranscript(id: String, words: String) = synchronized(lock) { speech[id] = words }

    /** Every access token issued so far answers 401 from now on. */
    fun expireAccessTokens() = synchronized(lock) { auth.expireAccess() }

    fun publishRelease(versionCode: Int, versionName: String, notes: String, bytes: ByteArray, sha256: String? = null) =
        synchronized(lock) { media.publish(versionCode, versionName, notes, bytes, sha256) }

    // ── Shared helpers ─────────────────────────────────────────────────────────────────────────

    /** Milliseconds, strictly increasing, so times order what happened and page cursors hold. */
    internal fun now(): Long {
        lastTime = maxOf(lastTime + 1, System.currentTimeMillis())
        return lastTime
    }

    internal fun id(prefix: String): String = prefix + "_" + secret(9).lowercase().replace('-', 'x').replace('_', 'y')

    internal fun secret(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    internal fun digits(n: Int): String = (1..n).map { '0' + random.nextInt(10) }.joinToString("")

    internal fun log(line: String) {
        println(line)
        System.out.flush()
    }

    /** Registers an API route under /mobile/v1. */
    internal fun api(method: String, pattern: String, fn: (Call) -> Any) = web(method, "/mobile/v1$pattern", fn)

    /** Registers a route at the server's root (pages, ingest, stored bytes). */
    internal fun web(method: String, pattern: String, fn: (Call) -> Any) {
        routes += Route(method, pattern.trim('/').split('/'), fn)
    }

    private fun find(method: String, path: String): Pair<Route, List<String>>? {
        val segs = path.trim('/').split('/')
        for (r in routes) {
            if (r.method != method || r.parts.size != segs.size) continue
            val caught = mutableListOf<String>()
            val hit = r.parts.indices.all { i ->
                if (r.parts[i] == "{}") {
                    caught += URLDecoder.decode(segs[i], "UTF-8")
                    true
                } else r.parts[i] == segs[i]
            }
            if (hit) return r to caught
        }
        return null
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val uri = ex.requestURI
        val reply = try {
            val body = ex.requestBody.readBytes()
            val (route, params) = find(method, uri.rawPath)
                ?: fail(404, "Not found")
            val call = Call(method, form(uri.rawQuery), body, params, ex.requestHeaders, this)
            when (val out = synchronized(lock) { route.fn(call) }) {
                is Reply -> out
                is JSONObject -> Reply(200, "application/json; charset=utf-8", out.toString().toByteArray())
                else -> error("A route answered ${out::class}")
            }
        } catch (f: Fail) {
            Reply(f.status, "application/json; charset=utf-8", obj("error" to f.message).toString().toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, "application/json; charset=utf-8", obj("error" to "Server error").toString().toByteArray())
        }
        // Passwords given on the sign-in page's query never reach the log.
        val shown = uri.toString().replace(Regex("(password=)[^&]*"), "$1***")
        log("$method $shown -> ${reply.status}")
        try {
            reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            if (reply.bytes.isEmpty()) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
                ex.responseBody.use { it.write(reply.bytes) }
            }
        } finally {
            ex.close()
        }
    }
}

/**
 * `--port N` (default 0 = free), optional `--release-apk FILE --release-code N --release-name X
 * --release-notes TEXT`. Serves until killed.
 */
fun main(args: Array<String>) {
    val opts = args.toList().windowed(2, 2, partialWindows = true)
        .filter { it.size == 2 && it[0].startsWith("--") }
        .associate { it[0].removePrefix("--") to it[1] }
    val gw = Gateway().start(opts["port"]?.toInt() ?: 0)
    opts["release-apk"]?.let { path ->
        gw.publishRelease(
            opts["release-code"]?.toInt() ?: error("--release-code is needed with --release-apk"),
            opts["release-name"] ?: error("--release-name is needed with --release-apk"),
            opts["release-notes"].orEmpty(),
            File(path).readBytes(),
        )
    }
    println("Gateway listening on ${gw.apiBase}")
    println("Browser sign-in page at ${gw.authorizeUrl}")
    System.out.flush()
    Runtime.getRuntime().addShutdownHook(Thread { gw.stop() })
    CountDownLatch(1).await()
}
