/*
 * Launches the app twice: signed out, it must show the sign-in field; signed in as ada, it must
 * show the feed shell and logo, load Session.me within 15 seconds, and keep only that one account
 * in AuthStore.
 */
package com.nordenia.network

import com.nordenia.network.data.AuthStore
import com.nordenia.network.ui.Session
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 1 and 2: the launch and the session load. */
class StartTest : AppTest() {
    @Test fun signedOutLaunchShowsSignIn() {
        launch()
        waitForText("Email or handle")
    }

    @Test fun signedInLaunchShowsFeedInShellAndLoadsSession() {
        val me = account("ada")
        signIn(me)
        launch()
        waitForText("For you")
        waitForIcon("logo")
        ui.waitUntil(15_000) { Session.me?.username == me.handle }
        assertEquals(listOf(me.handle), AuthStore.accounts.value.map { it.username })
    }
}
