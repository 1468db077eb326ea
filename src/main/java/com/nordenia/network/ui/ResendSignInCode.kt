/*
 * Asks the server to resend the code for the current ticket and shows a notice once the call
 * returns.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import org.json.JSONObject

// Ask for a fresh code.
internal suspend fun resendSignInCode(ticket: MutableState<String>, notice: MutableState<String>) {
    Api.auth("signin/code/resend", JSONObject().put("ticket", ticket.value))
    notice.value = "A new code is on its way."
}
