package com.nordenia.network.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AuthStore {
    const val CLIENT_ID = "your-client-id"
    const val REDIRECT = "yatisharanetwork://auth/callback"

    private lateinit var prefs: SharedPreferences
    val signedIn = MutableStateFlow(false)

    /** Saved profiles to switch among. */
    val accounts = MutableStateFlow<List<SavedAccount>>(emptyList())

    /** Bumped whenever the active session changes. */
    val generation = MutableStateFlow(0)

    /**
     * Must run before any other member, since prefs is lateinit.
     */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)
        accounts.value = readAccounts()
        signedIn.value = accessToken() != null
    }

    fun accessToken(): String? = prefs.getString("access", null)

    private fun b64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Builds the authorize URL and stores the PKCE verifier and state. */
    fun buildAuthorizeUri(): Uri {
        // 32 random bytes encode to a 43-character unpadded base64url verifier.
        val verifierBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = b64Url(verifierBytes)
        // 16 bytes give a 22-character state value.
        val stateBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val state = b64Url(stateBytes)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.UTF_8))
        // The challenge is the SHA-256 of the verifier's text, so 32 bytes encode to 43
        // characters, matching method S256.
        val challenge = b64Url(digest)
        // The verifier and state must survive until the redirect returns, because handleCallback
        // reads both back from prefs.
        prefs.edit().putString("verifier", verifier).putString("state", state).apply()
        return Uri.parse(System.getProperty("nordenia.authorize") ?: "https://studio.example/oauth/mobile").buildUpon()
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("state", state)
            .build()
    }

    /** Exchanges the code from the redirect and stores the tokens. */
    suspend fun handleCallback(uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val code = uri.getQueryParameter("code")
                ?: throw IllegalStateException(uri.getQueryParameter("error") ?: "No code returned")
            val returnedState = uri.getQueryParameter("state")
            // Rejects a redirect whose state differs from the one stored by buildAuthorizeUri.
            if (returnedState != prefs.getString("state", null)) {
                throw IllegalStateException("Sign in expired. Try again.")
            }
            save(
                Api.tokenRequest(
                    JSONObject()
                        .put("grant_type", "authorization_code")
                        .put("code", code)
                        .put("code_verifier", prefs.getString("verifier", ""))
                        .put("redirect_uri", REDIRECT)
                        .put("client_id", CLIENT_ID),
                ),
            )
        }
    }

    fun saveTokens(t: JSONObject) = save(t)

    private fun save(t: JSONObject) {
        // The session being replaced, read before the prefs are overwritten, so
        // the profile saved under it can follow the token rotation.
        val previous = accessToken()

        val newAccess = t.getString("access_token")
        // Keep the existing refresh token when the server sends none.
        val newRefresh = t.optString("refresh_token").ifBlank { prefs.getString("refresh", "").orEmpty() }
        // Removing verifier and state makes them single-use, so a repeated callback no longer
        // matches the stored state.
        prefs.edit()
            .putString("access", newAccess)
            .putString("refresh", newRefresh)
            .remove("verifier").remove("state")
            .apply()
        // The "demo" sentinel is never saved as a profile (remember skips it), so there is nothing
        // to rotate.
        if (!previous.isNullOrBlank() && previous != "demo") {
            // Runs after the apply above, but it only reads the accounts list, not the access key.
            rewriteTokens(previous, newAccess, newRefresh)
        }
        signedIn.value = true
    }

    /** Record the account we're currently signed into, replacing any other
     *  profile with the same username or access token. */
    fun remember(me: Me) {
        val access = accessToken() ?: return
        if (access == "demo") return
        val refresh = prefs.getString("refresh", "").orEmpty()
        // Keeps at most one profile per username and per access token.
        val others = readAccounts().filterNot { it.username == me.username || it.access == access }
        writeAccounts(
            others + SavedAccount(
                username = me.username,
                displayName = me.displayName,
                avatarUrl = me.avatarUrl,
                access = access,
                refresh = refresh,
            ),
        )
    }

    /** Make [username]'s saved session the active one. Returns the account, or
     *  null if no profile is saved under that username. */
    fun switchTo(username: String): SavedAccount? {
        val a = readAccounts().firstOrNull { it.username == username } ?: return null
        prefs.edit().putString("access", a.access).putString("refresh", a.refresh).apply()
        signedIn.value = true
        // Observers watch generation to reload data when the session switches, even if signedIn
        // stays true.
        generation.value += 1
        return a
    }

    /** Forget one profile without signing everyone out. Activates another saved
     *  account if the removed one was active; returns the active account
     *  afterwards, or null when there is none. */
    fun removeAccount(username: String): SavedAccount? {
        val current = readAccounts()
        // An unknown username changes nothing and just reports the active account.
        val removed = current.firstOrNull { it.username == username } ?: return currentAccount()
        val remaining = current.filterNot { it.username == username }
        writeAccounts(remaining)
        // Removing an inactive profile leaves the current session untouched.
        if (accessToken() != removed.access) return currentAccount()
        // The fallback is the first remaining profile in saved order.
        val next = remaining.firstOrNull()
        if (next == null) {
            dropSession()
            return null
        }
        prefs.edit().putString("access", next.access).putString("refresh", next.refresh).apply()
        signedIn.value = true
        generation.value += 1
        return next
    }

    /** Drop the active session from view so the login screen appears, while
     *  keeping every saved profile for switching back in. */
    fun addAnother() {
        // The saved accounts list is left as is, unlike signOut, which forgets the active profile.
        prefs.edit().remove("access").remove("refresh").apply()
        signedIn.value = false
        generation.value += 1
    }

    /** Rotate tokens. Returns true on success; when the server refuses the refresh
     *  token, removes the current account or clears the session. */
    @Synchronized
    fun refresh(): Boolean {
        val r = prefs.getString("refresh", null)
        if (r.isNullOrBlank()) return false
        return runCatching {
            save(
                Api.tokenRequest(
                    JSONObject()
                        .put("grant_type", "refresh_token")
                        .put("refresh_token", r)
                        .put("client_id", CLIENT_ID),
                ),
            )
            true
        }.getOrElse { e ->
            // Only a refusal (4xx) means this account's refresh token is dead; keep the others. An
            // unreachable server or a 5xx keeps the session for a later try.
            if (e is ApiException && e.code in 400..499) currentAccount()?.username?.let { removeAccount(it) } ?: dropSession()
            false
        }
    }

    /** Enter sample-data mode. */
    fun demo() {
        // The refresh key is left as is, so refresh() can still rotate any stored refresh token.
        prefs.edit().putString("access", "demo").apply()
        signedIn.value = true
    }

    /** Sign out of the current account only. Other saved profiles are kept and
     *  switched to automatically. */
    fun signOut() {
        currentAccount()?.username?.let { removeAccount(it) } ?: dropSession()
    }

    private fun currentAccount(): SavedAccount? {
        val access = accessToken() ?: return null
        return readAccounts().firstOrNull { it.access == access }
    }

    private fun dropSession() {
        prefs.edit().remove("access").remove("refresh").apply()
        signedIn.value = false
        generation.value += 1
    }

    private fun readAccounts(): List<SavedAccount> {
        val raw = prefs.getString("accounts", null) ?: return emptyList()
        // Unparseable stored JSON yields an empty list instead of throwing.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries missing an access token or username are skipped rather than failing the
            // whole read.
            val access = o.optString("access").ifBlank { return@mapNotNull null }
            val username = o.optString("username").ifBlank { return@mapNotNull null }
            SavedAccount(
                username = username,
                displayName = o.optString("displayName"),
                avatarUrl = o.optString("avatar").ifBlank { null },
                access = access,
                refresh = o.optString("refresh"),
            )
        }
    }

    private fun writeAccounts(list: List<SavedAccount>) {
        val arr = JSONArray()
        list.forEach { a ->
            arr.put(
                JSONObject()
                    .put("username", a.username)
                    .put("displayName", a.displayName)
                    .put("avatar", a.avatarUrl ?: "")
                    .put("access", a.access)
                    .put("refresh", a.refresh),
            )
        }
        prefs.edit().putString("accounts", arr.toString()).apply()
        accounts.value = list
    }

    private fun rewriteTokens(previousAccess: String, newAccess: String, newRefresh: String) {
        val list = readAccounts()
        // Skips the write, and the flow update, when no profile held the old token.
        if (list.none { it.access == previousAccess }) return
        writeAccounts(
            list.map { a ->
                if (a.access == previousAccess) a.copy(access = newAccess, refresh = newRefresh) else a
            },
        )
    }
}
