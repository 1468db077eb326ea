/*
 * Signs in with identifier and password alone; the ticket holder is not sent and is used only as
 * one of the holders passed to applyAuthAnswer.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

// вход по идентификатору и паролю
internal suspend fun signinPassword(
    identifier: MutableState<String>,
    password: MutableState<String>,
    ticket: MutableState<String>,
    code: MutableState<String>,
    sentTo: MutableState<String>,
    notice: MutableState<String>,
    stage: MutableState<String>
) {
    val r = Api.auth("signin/password", body("identifier" to identifier.value, "password" to password.value))
    applyAuthAnswer(ticket, code, sentTo, notice, stage, r)
}
