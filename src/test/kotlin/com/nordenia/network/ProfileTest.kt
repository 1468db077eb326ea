/*
 * Drives the signed-in app through Compose UI checks on profiles. Each test seeds accounts and
 * posts through the AppTest helpers, signs in, launches the activity, then taps and waits on
 * visible text, checking server state with Api calls run under runBlocking. Tests that act as two
 * users close the scenario, sign in as the other account and launch again, so the screens load
 * under the new session. Started upload services are not run by Robolectric: runUploads drains the
 * started-service queue and builds each UploadService by hand, so a test that enqueues work calls
 * it before expecting the queue to empty.
 */
package com.nordenia.network

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.nordenia.network.data.Api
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
class ProfileTest : AppTest() {
    /** [name]'s profile, from their post at the top of the feed. */
    private fun openFromFeed(name: String) {
        tapText(name)
        // The Vibe button belongs to another person's profile, so its appearance means the
        // navigation from the feed has finished.
        waitForText("Vibe")
    }

    /** Runs each upload the app started, as the system runs its foreground service. */
    private fun runUploads() {
        val shadow = shadowOf(app as Application)
        // nextStartedService pops one started intent per call and returns null once none are left,
        // which ends the loop; intents queued while an earlier service ran are drained by the same
        // loop.
        while (true) {
            val start: Intent = shadow.nextStartedService ?: break
            // Each intent gets a freshly built service, created and then started with flags 0 and
            // start id 1.
            Robolectric.buildService(UploadService::class.java, start).create().startCommand(0, 1)
        }
    }

    /**
     * Waits first so the node exists, then presses the first match in case the text shows more
     * than once.
     */
    private fun longPress(text: String) {
        waitForText(text)
        ui.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
    }

    @Test fun viewOwnAndOtherProfileAndOpenPost() {
        val bo = account("bo")
        val me = account("ada")
        post(me, "my first light")
        // Bo posts after Ada, so openFromFeed can reach his profile through his post in the feed.
        post(bo, "sunrise over the lake")
        signIn(me)
        launch()
        openFromFeed("Bo Test")
        tapText("sunrise over the lake")
        waitForText("Comments")
        // The Vibe button is gone, so the post screen has replaced Bo's profile.
        gone("Vibe")
        openMe()
        waitForText("Ada Test")
        waitForText("my first light")
    }

    @Test fun searchFiltersTheCreatorsPosts() {
        val me = account("ada")
        post(account("bo"), "lake at noon")
        post(me, "sunrise over the lake")
        post(me, "city at night")
        signIn(me)
        launch()
        openMe()
        waitForText("city at night")
        type("Search experiences", "lake")
        gone("city at night")
        waitForText("sunrise over the lake")
        // Bo's post also matches "lake" but belongs to another creator, so zero nodes shows the
        // search covers only this profile's posts.
        assertEquals(0, ui.onAllNodesWithText("lake at noon").fetchSemanticsNodes().size)
        // The field still holds "lake"; clearing it first makes the query exactly "qq".
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput("qq")
        waitForText("No matches")
    }

    @Test fun requestAcceptedFromNotificationsThenRemovedAndCancelled() {
        val bo = account("bo")
        val me = account("ada")
        post(bo, "bo's corner")
        signIn(me)
        var s = launch()
        openFromFeed("Bo Test")
        tapText("Relate")
        waitForText("Relating")
        // The scenario is closed before switching accounts so the next launch starts under Bo's
        // session.
        s.close()
        signIn(bo)
        s = launch()
        tapIcon("menu")
        waitForText("Relation request")
        tapText("Accept")
        gone("Relation request")
        s.close()
        signIn(me)
        launch()
        openFromFeed("Bo Test")
        // While connected the button reads "Relation"; its menu offers the removal.
        tapText("Relation")
        tapText("Remove relation")
        waitForText("Relate")
        // Read under Ada's session after she is signed in again: removal leaves no connection
        // behind.
        assertEquals(emptyList<Api.Connection>(), runBlocking { Api.connections() })
        // A fresh request turns the button into "Relating", whose menu offers the cancel.
        tapText("Relate")
        tapText("Relating")
        tapText("Cancel request")
        waitForText("Relate")
        // A cancelled request leaves no pending connection either.
        assertEquals(emptyList<Api.Connection>(), runBlocking { Api.connections() })
    }

    @Test fun relatingToSomeoneWhoAskedAcceptsAtOnce() {
        val me = account("ada")
        val bo = account("bo")
        post(bo, "bo's corner")
        // Bo asks first, so Ada's Relate below meets a request already waiting.
        asUser(bo) { Api.requestConnection(me.handle) }
        signIn(me)
        launch()
        openFromFeed("Bo Test")
        tapText("Relate")
        // The button goes straight to "Relation" with no "Relating" step, and the one connection
        // on record is connected.
        waitForText("Relation")
        assertEquals(listOf("connected"), runBlocking { Api.connections().map { it.status } })
    }

    @Test fun vibeOpensTheThread() {
        val bo = account("bo")
        post(bo, "bo's corner")
        signIn(account("ada"))
        launch()
        openFromFeed("Bo Test")
        tapText("Vibe")
        // Relate is gone, so the profile has been left for the thread.
        gone("Relate")
        // The thread with Bo, his pill in the header.
        waitForText(bo.handle)
        waitForText("No vibes yet")
    }

    @Test fun copyAndShareTheProfileLink() {
        val me = account("ada")
        post(me, "my first light")
        signIn(me)
        launch()
        openMe()
        tapText("Copy link")
        // The expected link is built from Ada's handle and compared with both the clipboard and
        // the shared text.
        val url = "https://studio.example/u/${me.handle}"
        // The clipboard is polled for up to 15 seconds because the copy can land after the tap
        // returns.
        ui.waitUntil(15_000) { copied() == url }
        longPress("my first light")
        tapText("Share")
        // Share starts a chooser that wraps the share intent in EXTRA_INTENT, so the text is read
        // from the inner intent; the post's share text is the same profile link.
        val chooser = shadowOf(app as Application).nextStartedActivity
        assertEquals(url, (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun deleteOwnPost() {
        val me = account("ada")
        post(me, "my first light")
        signIn(me)
        launch()
        openMe()
        longPress("my first light")
        tapText("Delete experience")
        waitForText("Share your first experience")
        // The server is polled as well, since the empty state can show before the delete request
        // has finished.
        ui.waitUntil(15_000) { runBlocking { Api.profile(me.handle).posts.isEmpty() } }
    }

    @Test fun failedDeleteRestoresThePostAndALaterLoadClearsTheError() {
        val me = account("ada")
        // The post id is kept so the post can be deleted behind the app's back.
        val id = post(me, "my first light")
        Uploads.items.value = emptyList() // the queue of a fresh start
        signIn(me)
        launch()
        openMe()
        waitForText("my first light")
        // The post is deleted on the server while the profile still shows it, so the app's own
        // delete fails.
        runBlocking { Api.deletePost(id) } // gone elsewhere meanwhile
        longPress("my first light")
        tapText("Delete experience")
        waitForText("No such post")
        // After the failed delete the post is back in the list beside the error.
        waitForText("my first light")
        // A 3000-byte clip is queued with a duration of 2.0; its finished upload causes a later
        // profile load, which drops the stale error and the post already deleted on the server.
        val f = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        Uploads.enqueue(app, f, 2.0)
        runUploads()
        gone("No such post")
        gone("my first light")
    }

    @Test fun failedUploadShowsAndRetries() {
        val me = account("ada")
        Uploads.items.value = emptyList() // the queue of a fresh start
        signIn(me)
        launch()
        openMe()
        waitForText("Share your first experience")
        val f = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        Uploads.enqueue(app, f, 2.0)
        waitForText("Uploading")
        // The queued file is out of reach for the first attempt.
        val queued = File(Uploads.items.value.single().file)
        // Moving the file aside makes the first attempt fail and shows the Retry icon.
        val aside = File(app.cacheDir, "aside.mp4").also { queued.renameTo(it) }
        runUploads()
        waitForIcon("Retry upload")
        // The file is put back before the retry so the second attempt can read it.
        aside.renameTo(queued)
        tapIcon("Retry upload")
        runUploads()
        gone("Uploading")
        gone("Processing")
        // Success empties the queue, leaves one post on the profile and removes every Retry icon.
        assertEquals(emptyList<Any>(), Uploads.items.value)
        assertEquals(1, runBlocking { Api.profile(me.handle).posts.size })
        assertEquals(0, ui.onAllNodesWithContentDescription("Retry upload").fetchSemanticsNodes().size)
    }
}
