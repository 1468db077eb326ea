package com.nordenia.network.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nordenia.network.data.Me

/**
 * The signed-in user. Null = signed out.
 */
object Session {
    /**
     * Compose state, so readers recompose on sign-in and sign-out. SanityPhoto save and clear do
     * nothing while this is null.
     */
    var me by mutableStateOf<Me?>(null)

    /** Revision counter, observable as Compose state. */
    var revision by mutableStateOf(0)

    /** Is [username] the signed-in account (case-insensitive)? Null-safe: a signed-out
     *  session matches nothing. */
    fun isMe(username: String?): Boolean =
        !username.isNullOrBlank() && me?.username.equals(username, ignoreCase = true)
}
