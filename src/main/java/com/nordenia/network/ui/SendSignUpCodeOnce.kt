package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import org.json.JSONObject

// Send the signup email code; a refused send only shows an error once a code was already sent.
internal suspend fun sendSignUpCodeOnce(
    upEmail: MutableState<String>,
    codeSent: MutableState<Boolean>,
    error: MutableState<String>,
    upCode: MutableState<String>
) {
    val email = upEmail.value.trim().lowercase()
    val json = Api.auth("signup/email/request", JSONObject().put("email", email))
    // A refusal on the first send still counts as success, so codeSent becomes true; only later
    // refusals show the error.
    if (!json.optBoolean("sent", true) && codeSent.value) {
        error.value = "Wait a moment, then send another code"
    } else {
        codeSent.value = true
        upCode.value = ""
    }
}
