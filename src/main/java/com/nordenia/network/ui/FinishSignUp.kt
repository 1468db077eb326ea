/*
 * Sends the sign-up form to signup/finish and saves the tokens object from the reply.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.AuthStore
import org.json.JSONObject

// Create the account, then save the returned tokens.
internal suspend fun finishSignUp(
    first: MutableState<String>,
    last: MutableState<String>,
    local: MutableState<String>,
    upEmail: MutableState<String>,
    proof: MutableState<String>,
    password: MutableState<String>
) {
    // Only the email is lowercased; names are trimmed, while local part, proof and password are
    // sent unchanged.
    val email = upEmail.value.trim().lowercase()
    val json = Api.auth("signup/finish", JSONObject()
        .put("firstName", first.value.trim())
        .put("lastName", last.value.trim())
        .put("localPart", local.value)
        .put("backupEmail", email)
        .put("emailProof", proof.value)
        .put("password", password.value))
    // A reply lacking tokens throws, so AuthStore is never touched.
    val tokens = json.optJSONObject("tokens")
        ?: throw Exception("Could not create your account")
    AuthStore.saveTokens(tokens)
}
