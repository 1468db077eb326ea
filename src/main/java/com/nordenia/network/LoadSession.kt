package com.nordenia.network

import android.content.Context
import com.nordenia.network.data.Api
import com.nordenia.network.data.AuthStore
import com.nordenia.network.data.Billing
import com.nordenia.network.data.Me
import com.nordenia.network.data.Uploads
import com.nordenia.network.ui.SanityPhoto
import com.nordenia.network.ui.Session
import com.nordenia.network.ui.resetAccountState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Initial session load.
internal suspend fun loadSession(activity: Context) {
    // Start every session from a clean slate.
    resetAccountState()
    // The "demo" token skips the network and uses a fixed identity. If Api.me() fails, me is null
    // and the session loads signed out instead of throwing.
    val me = when (AuthStore.accessToken()) {
        "demo" -> Me("studio", "Sample Creator", null).also { Uploads.demo(activity) }
        else -> runCatching { Api.me() }.getOrNull()
    }
    Session.me = me
    SanityPhoto.bind(activity, me?.username)
    // Remember the signed-in identity whenever one was loaded.
    me?.let { AuthStore.remember(it) }
    // Bumped last, after identity and photo binding are in place.
    Session.revision++
}

// The signed-in work of one account: load the session, probe billing, then poll notifications
// until the account changes or signs out.
internal suspend fun runSignedInEffect(activity: MainActivity) = coroutineScope {
    loadSession(activity)
    launch { Billing.probe() }
    pollNotifications(pollBanner)
}
