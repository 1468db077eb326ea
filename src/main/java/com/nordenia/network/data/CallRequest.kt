/*
 * Builds and executes one HTTP call, attaching a stored bearer token when authed. A 401 refreshes
 * and retries once; other failures become ApiException.
 */
package com.nordenia.network.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Perform one request. Returns JSON object ({} for empty body). */
internal suspend fun Api.callRequest(method: String, path: String, body: JSONObject?, authed: Boolean, retried: Boolean = false): JSONObject {
    val req = Request.Builder().url("$base$path")
    AuthStore.accessToken().takeIf { authed && it != null }?.let { req.header("Authorization", "Bearer $it") }
    val rb = body?.toString()?.toRequestBody(json)
    // For methods other than GET and DELETE, a missing body is replaced with an empty JSON object.
    when (method) {
        "GET" -> req.get()
        "DELETE" -> if (rb != null) req.delete(rb) else req.delete()
        else -> req.method(method, rb ?: "{}".toRequestBody(json))
    }
    // use closes the response once the body is read.
    http.newCall(req.build()).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // Expired access token: refresh and retry once.
        if (resp.code == 401 && authed && !retried && AuthStore.refresh()) return callRequest(method, path, body, authed, true)
        if (!resp.isSuccessful) {
            // Prefers the server's error field; unparseable or blank bodies fall back to the
            // status-code message.
            val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "Request failed (${resp.code})"
            throw ApiException(resp.code, msg)
        }
        // Blank bodies yield an empty object instead of a parse error.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
