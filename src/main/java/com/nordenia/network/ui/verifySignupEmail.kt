/*
 * Checks the signup email code, storing the returned proof and resetting codeSent on success.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

// проверяем код подтверждения почты и получаем proof
internal suspend fun verifySignupEmail(
    upEmail: MutableState<String>,
    upCode: MutableState<String>,
    proof: MutableState<String>,
    codeSent: MutableState<Boolean>
) {
    try {
        val em = upEmail.value.trim().lowercase()
        val resp = Api.auth("signup/email/verify", body("email" to em, "code" to upCode.value))
        proof.value = resp.optString("proof")
        codeSent.value = false
        upCode.value = ""
    } catch (e: Exception) {
        // The code is cleared on failure as well, then the error is rethrown to the caller.
        upCode.value = ""
        throw e
    }
}
