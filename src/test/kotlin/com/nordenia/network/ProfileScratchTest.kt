package com.nordenia.network

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import com.nordenia.network.data.Api
import com.nordenia.network.data.R2Upload
import com.nordenia.network.data.UploadService
import com.nordenia.network.data.Uploads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 23–26: profiles, their search, connections, messaging, links, deleting and pending uploads. */
@Config(qualifiers = "w400dp-h860dp")
class ProfileScratchTest : AppTest() {
    /** A post by [a] made through the app's upload calls, with [caption]; returns its id. */
    private fun post(a: Account, caption: String): String = asUser(a) {
        val f = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(3000) { (it * 7 + caption.length).toByte() }) }
        val t = Api.startUpload(2.0)
        Api.markUploaded(t, R2Upload.upload(f, t) {}, 2.0)
        Api.editCaption(t.postId, caption)
        t.postId
    }

    private fun gone(text: String, substring: Boolean = false) =
        ui.waitUntil(15_000) { ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    /** Your own avatar in the nav bar: the lowest of the nodes showing your initial. */
    private fun openMe() {
        waitForText("A")
        val nodes = ui.onAllNodesWithText("A").fetchSemanticsNodes()
        ui.onAllNodesWithText("A")[nodes.indices.maxBy { nodes[it].boundsInRoot.bottom }].performClick()
        waitForText("Copy link")
    }

    /** [name]'s profile, from their post at the top of the feed. */
    private fun openFromFeed(name: String) {
        tapText(name)
        waitForText("Vibe")
    }

    /** Runs each upload the app started, as the system runs its foreground service. */
    private fun runUploads() {
        val shadow = shadowOf(app as Application)
        while (true) {
            val start: Intent = shadow.nextStartedService ?: break
            Robolectric.buildService(UploadService::class.java, start).create().startCommand(0, 1)
        }
    }

    private fun longPress(text: String) {
        waitForText(text)
        ui.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
    }

    private fun dump() = ui.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(ui.onAllNodes(isRoot())[it].printToString()) }

    private fun <T> debug(block: () -> T): T = try { block() } catch (e: Throwable) { dump(); throw e }

    @Test fun a_viewerThenEnd() = debug {
        val bo = account("bo")
        post(bo, "sunrise over the lake")
        signIn(account("ada"))
        launch()
        openFromFeed("Bo Test")
        tapText("sunrise over the lake")
        gone("Relate")
        println("A body done")
    }

    @Test fun b_otherThenMe() = debug {
        val bo = account("bo")
        post(bo, "sunrise over the lake")
        signIn(account("ada"))
        launch()
        openFromFeed("Bo Test")
        waitForText("sunrise over the lake")
        openMe()
        println("B body done")
    }
}
