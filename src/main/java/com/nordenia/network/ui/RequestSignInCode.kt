/*
 * Requests a sign-in code for the identifier, then clears stale code and password input and moves
 * the stage to code entry.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import org.json.JSONObject

// Move from identifier to code entry, saving the sign-in ticket.
internal suspend fun requestSignInCode(
    identifier: MutableState<String>,
    ticket: MutableState<String>,
    sentTo: MutableState<String>,
    codeMode: MutableState<String>,
    code: MutableState<String>,
    password: MutableState<String>,
    stage: MutableState<String>
) {
    // If this request throws, none of the states below are changed.
    val json = Api.auth(
        "signin/code/request",
        JSONObject().put("identifier", identifier.value)
    )
    ticket.value = json.optString("ticket")
    sentTo.value = ""
    codeMode.value = "signin"
    code.value = ""
    password.value = ""
    stage.value = "code"
}
