package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import org.json.JSONObject

// Send the signup email code; show an error when the server did not send one.
internal suspend fun sendSignUpCode(
    upEmail: MutableState<String>,
    error: MutableState<String>,
    upCode: MutableState<String>
) {
    val email = upEmail.value.trim().lowercase()
    val json = Api.auth("signup/email/request", JSONObject().put("email", email))
    // A reply without "sent" counts as sent; only an explicit false shows the error and keeps the
    // typed code.
    if (!json.optBoolean("sent", true)) {
        error.value = "Wait a moment, then send another code"
    } else {
        upCode.value = ""
    }
}
