/*
 * Asks the server to start a password reset for the identifier and switches the UI state to code
 * entry in reset mode.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import org.json.JSONObject

// Move from identifier to code entry for password reset.
internal suspend fun requestPasswordReset(
    identifier: MutableState<String>,
    ticket: MutableState<String>,
    sentTo: MutableState<String>,
    codeMode: MutableState<String>,
    code: MutableState<String>,
    stage: MutableState<String>
) {
    val json = Api.auth("signin/reset", JSONObject().put("identifier", identifier.value))
    // optString gives an empty ticket when the reply has none, rather than throwing.
    ticket.value = json.optString("ticket")
    sentTo.value = ""
    codeMode.value = "reset"
    code.value = ""
    stage.value = "code"
}
