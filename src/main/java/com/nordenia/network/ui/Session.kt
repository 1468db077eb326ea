package com.nordenia.network.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nordenia.network.data.Billing
import com.nordenia.network.data.MediaSends
import com.nordenia.network.data.Me
import com.nordenia.network.data.Uploads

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

    val signedIn: Boolean get() = me != null
    val displayName: String get() = me?.displayName.orEmpty()
    val username: String? get() = me?.username
    val avatarUrl: String? get() = me?.avatarUrl

    /** Is [username] the signed-in account (case-insensitive)? Null-safe: a signed-out
     *  session matches nothing. */
    fun isMe(username: String?): Boolean =
        !username.isNullOrBlank() && me?.username.equals(username, ignoreCase = true)
}

/** Clears the state kept for the signed-in account, before a session loads. */
fun resetAccountState() {
    MediaSends.resetForAccount()
    MediaTranscripts.reset()
    Uploads.items.value = emptyList()
    // A billing return that reached the app before this session loaded (a cold start) is its own.
    val back = Billing.pendingReturn.value
    Billing.reset()
    back?.let { Billing.pendingReturn.value = it; Billing.requestOpen() }
    DmReply.map.clear()
}
