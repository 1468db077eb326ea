/*
 * Sends the typed identifier to start sign-in, then copies display, ticket and next stage from the
 * answer and clears sentTo.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

// первый шаг входа по идентификатору, сервер сообщает следующий шаг
internal suspend fun startSignin(
    typed: String,
    display: MutableState<String>,
    ticket: MutableState<String>,
    sentTo: MutableState<String>,
    stage: MutableState<String>
) {
    val r = Api.auth("signin/start", body("identifier" to typed))
    display.value = r.optString("display")
    ticket.value = r.optString("ticket", "")
    sentTo.value = ""
    // A missing or blank step falls back to password.
    stage.value = r.optString("step").ifBlank { "password" }
}
