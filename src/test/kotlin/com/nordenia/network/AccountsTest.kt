/*
 * Drives the account settings as a user would: signs in one fresh account, adds a second through
 * the sign-in form, switches back, then signs out and removes both. openAccounts walks menu,
 * Settings, Account, and is called again after each change because every change leaves that
 * screen.
 */
package com.nordenia.network

import com.nordenia.network.data.AuthStore
import com.nordenia.network.ui.Session
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 13: saved accounts in the Me menu's settings. */
class AccountsTest : AppTest() {
    /**
     * Polls for up to 15 s until the session's current user has this handle, since each account
     * change lands after the tap returns.
     */
    private fun signedInAs(handle: String) = ui.waitUntil(15_000) { Session.me?.username == handle }

    private fun openAccounts() {
        tapIcon("menu")
        tapText("Settings")
        tapText("Account")
    }

    @Test fun addSwitchSignOutAndRemoveAccounts() {
        val a = account("ann")
        val b = account("bob")
        signIn(a)
        launch()
        signedInAs(a.handle)
        openAccounts()
        tapText("Add account")
        type("Email or handle", b.handle)
        tapText("Continue")
        type("Password", b.password)
        tapText("Sign in")
        signedInAs(b.handle)
        openAccounts()
        waitForText("Ann Test")
        tapText("Switch")
        signedInAs(a.handle)
        // Switching keeps both accounts saved; comparing as sets ignores their order.
        ui.waitUntil(15_000) { AuthStore.accounts.value.map { it.username }.toSet() == setOf(a.handle, b.handle) }
        openAccounts()
        tapText("Sign out")
        signedInAs(b.handle)
        // Signing out of ann drops her and makes bob current and the only saved account.
        assertEquals(listOf(b.handle), AuthStore.accounts.value.map { it.username })
        openAccounts()
        tapText("Remove")
        // Removing the last account brings back the sign-in form.
        waitForText("Email or handle")
    }
}
