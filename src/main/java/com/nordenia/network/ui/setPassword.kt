/*
 * Posts the ticket and chosen password to the set-password endpoint, then hands the answer to
 * applyAuthAnswer with the ticket, code, sentTo, notice and stage holders.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

// задаёт пароль по тикету входа
internal suspend fun setPassword(
    ticket: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>,
    sentTo: MutableState<String>,
    notice: MutableState<String>,
    stage: MutableState<String>
) {
    val r = Api.auth("signin/set-password", body("ticket" to ticket.value, "password" to password.value))
    applyAuthAnswer(ticket, code, sentTo, notice, stage, r)
}
