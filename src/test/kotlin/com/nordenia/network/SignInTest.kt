/*
 * Runs the sign-in flows against the gateway: password, email code, password reset, browser
 * sign-in with its callback, sample data, and token refresh. UI tests type into labelled fields,
 * read the codes the gateway last issued for an address, and confirm the outcome through
 * Session.me or the accounts AuthStore keeps. The browser tests fetch the authorize URL with
 * OkHttp without following redirects to capture the callback, then hand it to the running activity
 * as a new VIEW intent. The refresh tests expire access tokens or stop the gateway, then check
 * which stored accounts survive.
 */
package com.nordenia.network

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.test.platform.app.InstrumentationRegistry
import com.nordenia.network.data.Api
import com.nordenia.network.data.ApiException
import com.nordenia.network.data.AuthStore
import com.nordenia.network.ui.Session
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 6–12: sign in, sign up, browser sign-in, sample data and the token refresh. */
class SignInTest : AppTest() {
    /**
     * Polls for up to 15 seconds until the session's user has this handle.
     */
    private fun signedInAs(handle: String) = ui.waitUntil(15_000) { Session.me?.username == handle }

    /** The session loaded and the app remembered exactly these accounts. */
    private fun remembered(vararg handles: String) =
        ui.waitUntil(15_000) { AuthStore.accounts.value.map { it.username } == handles.toList() }

    /** The stand-in's sign-in page, given [a]'s password, answers with the redirect back to the app. */
    private fun browserRedirect(authorize: Uri, a: Account): Uri {
        // The identifier and password are sent as query parameters on the authorize URL.
        val url = authorize.buildUpon().appendQueryParameter("identifier", a.handle)
            .appendQueryParameter("password", a.password).build().toString()
        // Redirects are not followed, so the response's Location header, the callback back into
        // the app, can be read; use closes the response.
        OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(url).build())
            .execute().use { return Uri.parse(it.header("Location")) }
    }

    @Test fun signUpWithAnEmailCode() {
        // The nanoTime remainder gives a fresh handle and address, at most six digits long.
        val n = "new${System.nanoTime() % 1000000}"
        launch()
        tapText("Create an account")
        // Padded, capitalised input is confirmed below as the trimmed, lower-cased address.
        type("Email", "  $n@Example.com ")
        tapText("Send code")
        waitForText("We sent a code to $n@example.com")
        tapText("Send another code")
        // An immediate resend is refused with a wait message.
        waitForText("Wait a moment, then send another code")
        // The code is looked up by the normalised address; !! fails the test if none was issued.
        type("Code", gateway.lastCode("$n@example.com")!!)
        tapText("Verify")
        type("First name", "Nia")
        type("Last name", "Test")
        type("Handle", n)
        type("Password", "pw-$n-long")
        tapText("Create account")
        waitForText("For you")
        remembered(n)
    }

    @Test fun passwordSignInShowsTheServersStepAndMessage() {
        val a = account("ann")
        launch()
        type("Email or handle", a.handle)
        tapText("Continue")
        waitForText("Welcome back, Ann Test")
        type("Password", "wrong-password")
        tapText("Sign in")
        waitForText("Wrong email, handle or password")
        // The password field is the only text field on this step, so it is cleared before the
        // right password goes in.
        ui.onNode(hasSetTextAction()).performTextClearance()
        type("Password", a.password)
        tapText("Sign in")
        waitForText("For you")
        signedInAs(a.handle)
    }

    @Test fun codeSignInWithAResentCode() {
        val a = account("cody")
        launch()
        type("Email or handle", a.email)
        tapText("Continue")
        tapText("Email me a code instead")
        waitForText("Enter your code")
        // The new code replaces the first, and lastCode returns the latest one.
        tapText("Send a new code")
        waitForText("A new code is on its way.")
        type("Code", gateway.lastCode(a.email)!!)
        tapText("Continue")
        waitForText("For you")
        signedInAs(a.handle)
    }

    @Test fun forgottenPasswordIsResetThroughTheBackupEmail() {
        val a = account("rosa")
        launch()
        type("Email or handle", a.handle)
        tapText("Continue")
        tapText("Forgot password?")
        waitForText("Reset your password")
        type("Code", gateway.lastCode(a.email)!!)
        tapText("Continue")
        waitForText("Confirm the backup email on your account")
        type("Backup email", a.email)
        tapText("Continue")
        type("New password", "a-brand-new-password")
        tapText("Save password")
        waitForText("For you")
        signedInAs(a.handle)
        // Signing in with the new password through Api throws if the reset did not take effect.
        runBlocking { Api.auth("signin/password", JSONObject().put("identifier", a.handle).put("password", "a-brand-new-password")) }
    }

    @Test fun browserSignInThroughTheCallbackLink() {
        val a = account("bri")
        val scenario = launch()
        tapText("Sign in in the browser")
        // The browser tab is the next started activity; its data holds the authorize URL.
        val tab = shadowOf(app as Application).nextStartedActivity
        val back = browserRedirect(tab.data!!, a)
        scenario.onActivity {
            // The callback is delivered to the running activity as onNewIntent would receive it.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, back))
        }
        waitForText("For you")
        signedInAs(a.handle)
    }

    @Test fun aCallbackWithAnotherStateIsRefusedAndShown() {
        val a = account("sam")
        val scenario = launch()
        tapText("Sign in in the browser")
        val back = browserRedirect(shadowOf(app as Application).nextStartedActivity.data!!, a)
        // Only the state parameter's value is replaced; everything else in the callback is kept.
        val forged = Uri.parse(back.toString().replace(Regex("state=[^&]*"), "state=forged"))
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, forged))
        }
        waitForText("Sign in expired. Try again.")
        // The genuine callback still succeeds afterwards, so the refused one did not use up the
        // pending sign-in.
        assertTrue(runBlocking { AuthStore.handleCallback(back) }.isSuccess)
    }

    @Test fun sampleDataMode() {
        launch()
        tapText("Try it with sample data")
        waitForText("For you")
        ui.waitUntil(15_000) { Session.me?.displayName == "Sample Creator" }
        // "S" is the sample user's avatar initial in the nav bar.
        tapText("S")
        waitForText("Sample profile for screenshots.")
        // The sample upload that Uploads.demo seeds.
        waitForText("45%")
    }

    @Test fun anExpiredAccessTokenIsRefreshed() {
        val a = account("eve")
        signIn(a)
        // Tokens expire after sign-in and before launch, so the app's first calls are refused.
        gateway.expireAccessTokens()
        launch()
        // Each call refused with 401 is refreshed and answered: the session, the feed and the trial.
        remembered(a.handle)
        waitForText("No experiences yet")
        waitForText("Free trial", substring = true)
    }

    @Test fun aDeadRefreshTokenDropsOnlyThatAccount() {
        val a = account("dan")
        val b = account("bea")
        signIn(b)
        // Bea is remembered first, then a second slot is added for Dan.
        runBlocking { AuthStore.remember(Api.me()) }
        AuthStore.addAnother()
        signIn(a)
        runBlocking { AuthStore.remember(Api.me()) }
        gateway.expireAccessTokens()
        // Refreshed and retried; a's first tokens, stored again, now hold a spent refresh token.
        assertEquals(a.handle, runBlocking { Api.me() }.username)
        signIn(a)
        // The spent refresh token fails, so the call throws ApiException.
        assertThrows(ApiException::class.java) { runBlocking { Api.me() } }
        // Only Dan's account is dropped; Bea's stays and still answers.
        assertEquals(listOf(b.handle), AuthStore.accounts.value.map { it.username })
        assertEquals(b.handle, runBlocking { Api.me() }.username)
    }

    @Test fun aRefreshThatCannotReachTheServerKeepsTheAccount() {
        val a = account("fay")
        signIn(a)
        runBlocking { AuthStore.remember(Api.me()) }
        // The port is kept so the gateway can restart on the same address.
        val port = gateway.port
        gateway.stop()
        // The refresh reports failure, and the finally block restarts the gateway even if the
        // assertion fails.
        try { assertFalse(AuthStore.refresh()) } finally { gateway.start(port) }
        // An unreachable server is not treated as a dead token: the account stays and works once
        // the gateway is back.
        assertEquals(listOf(a.handle), AuthStore.accounts.value.map { it.username })
        assertEquals(a.handle, runBlocking { Api.me() }.username)
    }
}
