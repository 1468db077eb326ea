/*
 * Verifies the entered code against the current ticket, then passes the answer to applyAuthAnswer
 * together with the ticket, code, sentTo, notice and stage holders.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

// проверка кода входа по тикету
internal suspend fun signinCode(
    ticket: MutableState<String>,
    code: MutableState<String>,
    sentTo: MutableState<String>,
    notice: MutableState<String>,
    stage: MutableState<String>
) {
    val r = Api.auth("signin/code/verify", body("ticket" to ticket.value, "code" to code.value))
    applyAuthAnswer(ticket, code, sentTo, notice, stage, r)
}
