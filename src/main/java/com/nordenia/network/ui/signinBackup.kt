/*
 * Sends the trimmed backup email with the current ticket, then hands the answer to applyAuthAnswer
 * with the same holders as the other sign-in steps.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

// отправка запасной почты по тикету
internal suspend fun signinBackup(
    ticket: MutableState<String>,
    backup: MutableState<String>,
    code: MutableState<String>,
    sentTo: MutableState<String>,
    notice: MutableState<String>,
    stage: MutableState<String>
) {
    val r = Api.auth("signin/backup", body("ticket" to ticket.value, "backupEmail" to backup.value.trim()))
    applyAuthAnswer(ticket, code, sentTo, notice, stage, r)
}
