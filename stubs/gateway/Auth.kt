// Stand-in for the sign-in service behind the gateway: accounts, the `/auth/*` steps the sign-in
// fragments call, the browser sign-in page that AuthStore.buildAuthorizeUri opens, and the token
// endpoint (`/auth/token`, PKCE S256 and refresh-token rotation). Emailed codes are random six
// digits, written to this log ("[mail] code 123456 sent to a@b.c"); no mail leaves the machine.
//
// Answer shape of the sign-in steps that the app's `follow(ticket, code, sentTo, notice, stage, r)`
// reads (signin/password, signin/code/verify, signin/backup, signin/set-password):
//   {
//     "step":   next stage: "code" | "backup" | "set-password" | "done" (signed in),
//     "ticket": the ticket for the next step ("" once signed in),
//     "sentTo": where a code was just emailed (masked, "a•••@x.io"), "" when none was,
//     "notice": a line to show the person, "" when none,
//     "tokens": {"access_token","refresh_token","token_type","expires_in"}   (only with "done";
//               the same access_token and refresh_token are also given at the top level)
//   }
// Flows:
//   password:  signin/start {identifier} -> {ticket, step:"password", display}
//              signin/password {identifier, password} -> done | 401 {"error"}
//   code:      signin/code/request {identifier} -> {ticket, sentTo}; signin/code/resend {ticket}
//              -> {sent:true, sentTo}; signin/code/verify {ticket, code} -> done
//   reset:     signin/reset {identifier} -> {ticket, sentTo}; signin/code/verify -> step "backup"
//              (confirm the account's backup email); signin/backup {ticket, backupEmail} -> step
//              "set-password"; signin/set-password {ticket, password} -> done
//   sign up:   signup/email/request {email} -> {sent}; signup/email/verify {email, code} -> {proof};
//              signup/finish {firstName, lastName, localPart, backupEmail, emailProof, password}
//              -> {username, tokens{...}}   (localPart is the handle)
package stubs.gateway

import java.security.MessageDigest
import java.util.Base64

internal class Account(
    val id: String,
    val username: String,
    val firstName: String,
    val lastName: String,
    var email: String,
    var salt: String,
    var passHash: String,
    val createdAt: Long,
) {
    var bio = ""
    var avatar: Blob? = null
    var lastSeen = 0L
    val displayName: String get() = "$firstName $lastName".trim().ifEmpty { username }
}

internal class Auth(private val gw: Gateway) {
    private class Ticket(val account: Account, val purpose: String, var stage: String, val expiresAt: Long) {
        var code: String? = null
    }

    private class SignupCode(val code: String, val sentAt: Long)
    private class Token(val account: Account, var expiresAt: Long)
    private class Grant(val account: Account, val challenge: String, val redirect: String, val client: String, val expiresAt: Long)

    val accounts = LinkedHashMap<String, Account>()
    private val mailed = HashMap<String, String>()
    private val tickets = HashMap<String, Ticket>()
    private val signupCodes = HashMap<String, SignupCode>()
    private val proofs = HashMap<String, String>()
    private val access = HashMap<String, Token>()
    private val refresh = HashMap<String, Token>()
    private val grants = HashMap<String, Grant>()

    fun byName(name: String): Account? =
        accounts.values.firstOrNull { it.username.equals(name.trim().removePrefix("@"), true) }

    fun byIdentifier(s: String): Account? {
        val t = s.trim().removePrefix("@")
        if (t.isEmpty()) return null
        return accounts.values.firstOrNull { it.username.equals(t, true) || it.email.equals(t, true) }
    }

    fun named(name: String): Account = byName(name) ?: fail(404, "No such user")

    fun lastCode(address: String): String? =
        mailed[address.trim().lowercase()] ?: byIdentifier(address)?.let { mailed[it.email] }

    /** The signed-in account for an access token, or 401. */
    fun account(token: String?): Account {
        if (token.isNullOrBlank()) fail(401, "Sign in first")
        val t = access[token] ?: fail(401, "Session expired. Sign in again.")
        if (gw.now() >= t.expiresAt) fail(401, "Session expired. Sign in again.")
        return t.account
    }

    fun expireAccess() = access.values.forEach { it.expiresAt = 0 }

    private fun mail(address: String, code: String) {
        mailed[address.lowercase()] = code
        gw.log("[mail] code $code sent to $address")
    }

    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun checkPassword(a: Account, password: String) = hash(a.salt, password) == a.passHash

    private fun setPassword(a: Account, password: String) {
        if (password.length < 8) fail(400, "Use at least 8 characters for your password")
        a.salt = gw.secret(12)
        a.passHash = hash(a.salt, password)
    }

    private fun issue(a: Account): Issued {
        val at = gw.secret()
        val rt = gw.secret()
        access[at] = Token(a, gw.now() + ACCESS_TTL)
        refresh[rt] = Token(a, gw.now() + REFRESH_TTL)
        return Issued(at, rt)
    }

    private class Issued(val access: String, val refresh: String) {
        fun json() = obj(
            "access_token" to access, "refresh_token" to refresh,
            "token_type" to "Bearer", "expires_in" to ACCESS_TTL / 1000,
        )
    }

    /** The "signed in" answer of every step. */
    private fun done(a: Account, notice: String = "") = issue(a).let { t ->
        obj(
            "step" to "done", "ticket" to "", "sentTo" to "", "notice" to notice,
            "username" to a.username, "tokens" to t.json(),
            "access_token" to t.access, "refresh_token" to t.refresh,
        )
    }

    private fun next(ticketId: String, step: String, sentTo: String = "", notice: String = "") =
        obj("step" to step, "ticket" to ticketId, "sentTo" to sentTo, "notice" to notice)

    private fun ticket(c: Call, stage: String): Pair<String, Ticket> {
        val id = c.s("ticket")
        val t = tickets[id]
        if (t == null || gw.now() >= t.expiresAt) fail(400, "This sign-in expired. Start again.")
        if (t.stage != stage) fail(400, "This step doesn't fit this sign-in. Start again.")
        return id to t
    }

    private fun newTicket(a: Account, purpose: String, stage: String): String {
        val id = gw.secret(24)
        tickets[id] = Ticket(a, purpose, stage, gw.now() + TICKET_TTL)
        return id
    }

    /** "ann@x.io" shows as "a•••@x.io": enough to recognise, not to learn the address. */
    private fun masked(email: String) = email.take(1) + "•••@" + email.substringAfter('@')

    private fun sendCode(t: Ticket) {
        t.code = gw.digits(6)
        mail(t.account.email, t.code!!)
    }

    private fun known(c: Call): Account =
        byIdentifier(c.need("identifier")) ?: fail(404, "No account uses that email or handle")

    fun routes() {
        gw.api("POST", "/auth/signin/start") { c ->
            val a = known(c)
            obj("ticket" to newTicket(a, "signin", "password"), "step" to "password", "display" to a.displayName)
        }
        gw.api("POST", "/auth/signin/password") { c ->
            val a = byIdentifier(c.s("identifier"))
            if (a == null || !checkPassword(a, c.s("password"))) fail(401, "Wrong email, handle or password")
            done(a)
        }
        gw.api("POST", "/auth/signin/code/request") { c ->
            val a = known(c)
            val id = newTicket(a, "signin", "code")
            sendCode(tickets.getValue(id))
            obj("ticket" to id, "step" to "code", "sentTo" to masked(a.email))
        }
        gw.api("POST", "/auth/signin/reset") { c ->
            val a = known(c)
            val id = newTicket(a, "reset", "code")
            sendCode(tickets.getValue(id))
            obj("ticket" to id, "step" to "code", "sentTo" to masked(a.email))
        }
        gw.api("POST", "/auth/signin/code/resend") { c ->
            val (_, t) = ticket(c, "code")
            sendCode(t)
            obj("sent" to true, "sentTo" to masked(t.account.email))
        }
        gw.api("POST", "/auth/signin/code/verify") { c ->
            val (id, t) = ticket(c, "code")
            if (t.code == null || c.s("code").trim() != t.code) fail(400, "That code isn't right")
            t.code = null
            if (t.purpose == "reset") {
                t.stage = "backup"
                next(id, "backup", notice = "Confirm the backup email on your account")
            } else {
                tickets.remove(id)
                done(t.account)
            }
        }
        gw.api("POST", "/auth/signin/backup") { c ->
            val (id, t) = ticket(c, "backup")
            if (!c.s("backupEmail").trim().equals(t.account.email, true)) {
                fail(400, "That isn't the backup email on this account")
            }
            t.stage = "set-password"
            next(id, "set-password", notice = "Choose a new password")
        }
        gw.api("POST", "/auth/signin/set-password") { c ->
            val (id, t) = ticket(c, "set-password")
            setPassword(t.account, c.s("password"))
            tickets.remove(id)
            done(t.account, "Your password is changed")
        }

        gw.api("POST", "/auth/signup/email/request") { c ->
            val email = c.need("email").lowercase()
            if (!EMAIL.matches(email)) fail(400, "Enter a valid email")
            if (accounts.values.any { it.email == email }) fail(409, "An account already uses this email. Sign in instead.")
            // A code sent moments ago stays the one to use; the app then says to wait.
            val last = signupCodes[email]
            if (last != null && gw.now() - last.sentAt < RESEND_GAP) {
                obj("sent" to false)
            } else {
                val code = gw.digits(6)
                signupCodes[email] = SignupCode(code, gw.now())
                mail(email, code)
                obj("sent" to true, "sentTo" to email)
            }
        }
        gw.api("POST", "/auth/signup/email/verify") { c ->
            val email = c.need("email").lowercase()
            val p = signupCodes[email] ?: fail(400, "Ask for a code first")
            if (gw.now() - p.sentAt > TICKET_TTL) fail(400, "That code expired. Ask for a new one.")
            if (c.s("code").trim() != p.code) fail(400, "That code isn't right")
            signupCodes.remove(email)
            val proof = gw.secret(24)
            proofs[proof] = email
            obj("proof" to proof, "email" to email)
        }
        gw.api("POST", "/auth/signup/finish") { c ->
            val first = c.s("firstName").trim()
            val last = c.s("lastName").trim()
            val handle = c.s("localPart").trim().lowercase()
            val email = c.s("backupEmail").trim().lowercase()
            if (first.isEmpty()) fail(400, "Enter your first name")
            if (!HANDLE.matches(handle)) fail(400, "A handle is 3 to 30 letters, digits, dots or underscores")
            if (byName(handle) != null) fail(409, "That handle is taken")
            if (proofs[c.s("emailProof")] != email) fail(400, "Confirm your email first")
            if (accounts.values.any { it.email == email }) fail(409, "An account already uses this email")
            val a = Account(gw.id("u"), handle, first, last, email, "", "", gw.now())
            setPassword(a, c.s("password"))
            proofs.remove(c.s("emailProof"))
            accounts[a.id] = a
            gw.log("[auth] account @$handle created for $email")
            done(a)
        }

        gw.api("POST", "/auth/token") { c ->
            when (c.s("grant_type")) {
                "authorization_code" -> {
                    // The grant is removed before any check, so a code works at most once, and a
                    // wrong verifier, redirect or client also uses it up. RFC 6749 says a server
                    // should also revoke the tokens already issued on a code that is used a second
                    // time. This stub does not do that: a second use only fails.
                    val g = grants.remove(c.s("code"))
                    if (g == null || gw.now() >= g.expiresAt) fail(400, "Sign in expired. Try again.")
                    if (g.redirect != c.s("redirect_uri") || g.client != c.s("client_id")) {
                        fail(400, "Sign in failed: the app doesn't match the sign-in page")
                    }
                    val digest = MessageDigest.getInstance("SHA-256").digest(c.s("code_verifier").toByteArray())
                    if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != g.challenge) {
                        fail(400, "Sign in failed: the code verifier doesn't match")
                    }
                    issue(g.account).json()
                }
                "refresh_token" -> {
                    val t = refresh.remove(c.s("refresh_token"))
                    if (t == null || gw.now() >= t.expiresAt) fail(400, "Session ended. Sign in again.")
                    issue(t.account).json()
                }
                else -> fail(400, "Unsupported grant_type")
            }
        }

        gw.web("GET", "/oauth/mobile") { c -> authorize(c.query) }
        gw.web("POST", "/oauth/mobile") { c -> authorize(form(String(c.body, Charsets.UTF_8))) }
    }

    /**
     * The browser sign-in page. Without credentials it shows a form; with a right identifier and
     * password (form post, or query parameters for tests) it answers 302 to
     * `redirect_uri?code=…&state=…`, the code being good once at /auth/token for five minutes.
     */
    private fun authorize(q: Map<String, String>): Reply {
        val need = listOf("client_id", "redirect_uri", "code_challenge", "response_type")
        // Each refusal here answers with a 400 page in the browser. RFC 6749 says that when the
        // client and redirect_uri are valid, the server sends errors back to the redirect_uri as
        // invalid_request or unsupported_response_type. RFC 7636 uses invalid_request for a
        // missing or unsupported code challenge. With this stub, the app's redirect handler never
        // receives these failures.
        need.firstOrNull { q[it].isNullOrBlank() }?.let {
            return page(400, "Sign in", "<p>The sign-in link is missing <b>$it</b>.</p>")
        }
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256") {
            return page(400, "Sign in", "<p>This sign-in page only hands out codes with an S256 challenge.</p>")
        }
        var error = ""
        if (q.containsKey("identifier")) {
            val a = byIdentifier(q["identifier"].orEmpty())
            if (a != null && checkPassword(a, q["password"].orEmpty())) {
                val code = gw.secret(24)
                grants[code] = Grant(a, q.getValue("code_challenge"), q.getValue("redirect_uri"), q.getValue("client_id"), gw.now() + GRANT_TTL)
                val to = q.getValue("redirect_uri")
                val sep = if ('?' in to) "&" else "?"
                val location = "$to${sep}code=${enc(code)}" + (q["state"]?.let { "&state=${enc(it)}" } ?: "")
                return Reply(302, null, ByteArray(0), mapOf("Location" to location))
            }
            error = "<p style=\"color:#c33\">Wrong email, handle or password.</p>"
        }
        val hidden = listOf("client_id", "redirect_uri", "code_challenge", "code_challenge_method", "response_type", "state")
            .filter { q.containsKey(it) }
            .joinToString("") { "<input type=\"hidden\" name=\"$it\" value=\"${html(q.getValue(it))}\">" }
        return page(
            if (error.isEmpty()) 200 else 401,
            "Sign in",
            "<p>Sign-in service stand-in.</p>$error<form method=\"post\" action=\"/oauth/mobile\">$hidden" +
                "<p><input name=\"identifier\" placeholder=\"Email or handle\" value=\"${html(q["identifier"].orEmpty())}\"></p>" +
                "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>" +
                "<p><button type=\"submit\">Sign in</button></p></form>",
        )
    }

    companion object {
        const val ACCESS_TTL = 30 * 60_000L
        const val REFRESH_TTL = 30 * 24 * 3_600_000L
        const val TICKET_TTL = 15 * 60_000L
        const val GRANT_TTL = 5 * 60_000L
        const val RESEND_GAP = 20_000L
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val HANDLE = Regex("^[a-z0-9][a-z0-9._]{1,28}[a-z0-9]$")
    }
}
