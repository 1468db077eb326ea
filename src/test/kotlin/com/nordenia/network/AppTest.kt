package com.nordenia.network

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import com.nordenia.network.data.Api
import com.nordenia.network.data.AuthStore
import com.nordenia.network.data.R2Upload
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gateway.Gateway

/** An account made on the stand-in gateway. */
data class Account(val handle: String, val email: String, val password: String, val tokens: JSONObject)

/**
 * Base of the app's tests: the real MainActivity under Robolectric, pointed by its setting at the
 * stand-in gateway running on this machine.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()

    val app: Context get() = ApplicationProvider.getApplicationContext()

    companion object {
        /** One gateway for the whole run. */
        val gateway: Gateway by lazy {
            Gateway().start().also {
                System.setProperty("nordenia.api", it.apiBase)
                System.setProperty("nordenia.authorize", it.authorizeUrl)
            }
        }
        private val serial = AtomicInteger()
    }

    @Before fun startGateway() {
        gateway
        AuthStore.init(app)
    }

    /** A new account, made through the sign-up steps the app itself calls. */
    fun account(name: String = "user"): Account = runBlocking {
        val n = "$name${System.nanoTime() % 100000}${serial.incrementAndGet()}"
        val email = "$n@example.com"
        Api.auth("signup/email/request", JSONObject().put("email", email))
        val proof = Api.auth("signup/email/verify", JSONObject().put("email", email).put("code", gateway.lastCode(email)))
            .getString("proof")
        val done = Api.auth("signup/finish", JSONObject().put("firstName", name.replaceFirstChar { it.uppercase() })
            .put("lastName", "Test").put("localPart", n).put("backupEmail", email)
            .put("emailProof", proof).put("password", "pw-$n"))
        Account(n, email, "pw-$n", done.getJSONObject("tokens"))
    }

    /** Stores [a]'s tokens as the app does after a sign-in. */
    fun signIn(a: Account) = AuthStore.saveTokens(a.tokens)

    /** Runs data-layer calls as [a]; set-up acts as the other accounts first, then signs in. */
    fun <T> asUser(a: Account, block: suspend () -> T): T {
        AuthStore.saveTokens(a.tokens)
        return runBlocking { block() }
    }

    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    /** MainActivity, started as the launcher does, or by [intent]; each is closed after the test. */
    fun launch(intent: Intent = Intent.makeMainActivity(ComponentName(app, MainActivity::class.java))): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { opened += it }

    @After fun closeActivities() = opened.filter { it.state != Lifecycle.State.DESTROYED }.forEach { it.close() }

    fun waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        ui.waitUntil(timeout) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForIcon(name: String, timeout: Long = 15_000) =
        ui.waitUntil(timeout) { ui.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }

    fun tapText(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        ui.onAllNodesWithText(text, substring).onFirst().performClick()
    }

    fun tapIcon(name: String) {
        waitForIcon(name)
        ui.onAllNodesWithContentDescription(name).onFirst().performClick()
    }

    /** The text field whose placeholder (or label) reads [hint]. */
    fun field(hint: String): SemanticsNodeInteraction {
        val m = hasSetTextAction() and (hasAnyDescendant(hasText(hint)) or hasText(hint) or hasContentDescription(hint))
        ui.waitUntil(15_000) { ui.onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() }
        return ui.onAllNodes(m, true).onFirst()
    }

    fun type(hint: String, text: String) = field(hint).performTextInput(text)

    fun gone(text: String) = ui.waitUntil(15_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** [name] with a number, so a run's words don't meet another test's. */
    fun word(name: String) = "$name${System.nanoTime() % 1_000_000}"

    /** A post by [a] made through the app's upload calls, with [caption] if given; returns its id. */
    fun post(a: Account, caption: String? = null, relatedTo: String? = null): String = asUser(a) {
        val f = File(app.cacheDir, "clip-${System.nanoTime()}.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val t = Api.startUpload(2.0, relatedTo)
        Api.markUploaded(t, R2Upload.upload(f, t) {}, 2.0)
        if (caption != null) Api.editCaption(t.postId, caption)
        t.postId
    }

    /** The text a copy left on the clipboard. */
    fun copied(): String? = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    /** Taps Transcribe in the open menu, waits for [words], then copies them from the menu of the item showing [label]. */
    fun transcribeAndCopy(label: String, words: String) {
        tapText("Transcribe")
        waitForText(words)
        ui.onAllNodesWithText(label).onFirst().performTouchInput { longClick() }
        tapText("Copy transcript")
        ui.waitForIdle()
        assertEquals(words, copied())
    }

    /** Records a voice note; the test's recorder leaves no file, so the send fails and waits in the outbox. */
    fun recordVoice() {
        tapText("Voice")
        waitForText("0:00")
        tapIcon("mic")
        waitForText("Not sent")
    }

    /** Your own avatar in the nav bar: the lowest of the nodes showing your initial. */
    fun openMe() {
        waitForText("A")
        val nodes = ui.onAllNodesWithText("A").fetchSemanticsNodes()
        ui.onAllNodesWithText("A")[nodes.indices.maxBy { nodes[it].boundsInRoot.bottom }].performClick()
        waitForText("Copy link")
    }
}
