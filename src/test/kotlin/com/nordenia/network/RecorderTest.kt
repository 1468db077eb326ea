/*
 * Exercises the in-app recorder under Robolectric, where the camera produces no frames. Each test
 * grants camera and microphone, and piece() writes the file the recorder expects for a piece and
 * registers it with ShadowMediaExtractor so the app reads back one video sample. Time moves with
 * the Compose test clock, and timer() turns the m:ss label back into seconds, which tests compare
 * across pauses and against the duration the server stores. Finished takes go out through Uploads
 * or MediaSends; runUploads drains the services the app started, and tests wait for Uploads.items
 * to empty before reading posts, replies, club items or messages through Api.
 */
package com.nordenia.network

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.MediaFormat
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.nordenia.network.data.Api
import com.nordenia.network.data.MediaSends
import com.nordenia.network.data.R2Upload
import com.nordenia.network.data.UploadService
import com.nordenia.network.data.Uploads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Jobs 27–29: recording a take, posting it (to the profile, as a reply, into a club), sending it into a DM thread. */
@Config(qualifiers = "w400dp-h860dp")
class RecorderTest : AppTest() {
    /**
     * Called before launch in every recording test; grants both camera and microphone on the
     * shadow application.
     */
    private fun grant() = shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * The camera writes no frames here: once a piece has started, its file is given [bytes] (one
     * video sample, as the media stand-in reads it), where the recorder's piece [n] goes.
     */
    private fun piece(n: Int, bytes: Int) {
        // The byte pattern uses n + 3 as its multiplier so pieces differ in content: piece 1 gets
        // byte i = i * 4, truncated to a byte, for i from 0 to bytes - 1.
        val f = File(app.cacheDir, "rec-piece-$n.mp4").apply { writeBytes(ByteArray(bytes) { (it * (n + 3)).toByte() }) }
        // The extractor serves the file under its path as one track, formatted as 720 by 1280
        // video/avc, whose single sample is the whole file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.path), MediaFormat.createVideoFormat("video/avc", 720, 1280), f.readBytes())
        // Lets the app settle on the new piece before the clock is moved.
        ui.waitForIdle()
    }

    /**
     * Moves the Compose main clock: seconds(3) advances it by 3000 ms.
     */
    private fun seconds(s: Int) = ui.mainClock.advanceTimeBy(s * 1_000L)

    /**
     * A one-piece take of at least 2 seconds, ended by Stop; [done] is the word the finished take
     * offers. Returns the seconds the timer shows once the piece is in.
     */
    private fun record(done: String = "Share experience"): Double {
        tapText("Record")
        waitForText("Stop")
        piece(0, 3000)
        seconds(2)
        waitForText("0:02")
        tapText("Stop")
        // The finished take shows "Send" once in a thread; otherwise "Share experience" shows
        // twice, once on the recorder and once on the nav bar's Record button.
        ui.waitUntil(15_000) { ui.onAllNodesWithText(done).fetchSemanticsNodes().size == if (done == "Send") 1 else 2 }
        // Returned as a Double so callers can compare it directly with a post's durationSec.
        return timer().toDouble()
    }

    /** The seconds the recorder's timer shows. */
    private fun timer(): Int {
        // Minutes of any length, then exactly two digits of seconds, such as "0:02" or "12:05".
        val format = Regex("(\\d+):(\\d\\d)")
        // Finds the node whose Text list holds an entry that fully matches; single() fails unless
        // exactly one such node is on screen.
        val shown = ui.onAllNodes(SemanticsMatcher("timer") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { format.matches(it.text) } })
            .fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        // "1:05" becomes 1 * 60 + 5 = 65.
        return format.matchEntire(shown)!!.destructured.let { (m, sec) -> m.toInt() * 60 + sec.toInt() }
    }

    /** The recorder's own button: the nav bar's Record button reads the same. */
    private fun share() = ui.onAllNodesWithText("Share experience").onFirst().performClick()

    /** Runs each upload the app started, as the system runs its foreground service. */
    private fun runUploads() {
        // Drains the started services one by one, as ProfileTest does; null from
        // nextStartedService ends the loop.
        while (true) {
            val start: Intent = shadowOf(app as Application).nextStartedService ?: break
            Robolectric.buildService(UploadService::class.java, start).create().startCommand(0, 1)
        }
    }

    @Test fun recordsATakeInPiecesWithPauseReplayResumeAndReset() {
        signIn(account("rae"))
        grant()
        launch()
        tapText("Share experience")
        tapText("Record")
        waitForText("Stop")
        piece(0, 3000)
        seconds(3)
        waitForText("0:03")
        // A pause ends the piece and replays the take so far; a tap on the video pauses that, another plays it.
        tapIcon("pause-fill")
        waitForIcon("Resume")
        // The timer reading at the pause, against which the replay's clock time is checked.
        val paused = timer()
        // The first tap plays the replay, which shows a pause icon; the second pauses it, which
        // shows play.
        tapIcon("Replay")
        waitForIcon("pause")
        tapIcon("Replay")
        waitForIcon("play")
        // Two seconds pass while paused and replaying, yet the take's timer stays where the pause
        // left it.
        seconds(2)
        assertEquals(paused, timer())
        tapIcon("Resume")
        // The second piece is 2000 bytes, so the finished take should hold 3000 + 2000 bytes.
        piece(1, 2000)
        seconds(2)
        // The timer updates on frames, so it is polled until it has moved at least 2 seconds past
        // the pause.
        ui.waitUntil(15_000) { timer() >= paused + 2 }
        tapText("Stop")
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Share experience").fetchSemanticsNodes().size == 2 }
        // Both pieces are in the finished take.
        assertEquals(5000L, app.cacheDir.listFiles()!!.single { it.name.startsWith("rec-full-") }.length())
        // Reset empties the take: the label returns to Record, the timer to 0:00, and only the nav
        // bar's "Share experience" remains.
        tapIcon("rotate-ccw")
        waitForText("Record")
        waitForText("0:00")
        assertEquals(1, ui.onAllNodesWithText("Share experience").fetchSemanticsNodes().size)
    }

    @Test fun aPieceThatHoldsNothingIsDroppedWithANote() {
        signIn(account("rae"))
        grant()
        launch()
        tapText("Share experience")
        tapText("Record")
        waitForText("Stop")
        // Stop comes with no piece() call, so the piece's file holds no sample.
        tapText("Stop")
        waitForText("Couldn't record that piece.")
        waitForText("Record")
        // One "Share experience" is the nav bar's, so the recorder offers no finished take.
        assertEquals(1, ui.onAllNodesWithText("Share experience").fetchSemanticsNodes().size)
    }

    @Test fun postsTheTakeAndItIsPublishedOnTheProfile() {
        val me = account("rae")
        signIn(me)
        grant()
        launch()
        tapText("Share experience")
        val taken = record()
        share()
        waitForText("Uploading")
        runUploads()
        // Waiting for an empty queue keeps the server reads below from running before the upload
        // has committed.
        ui.waitUntil(15_000) { Uploads.items.value.isEmpty() }
        // The profile holds the post, not its empty state.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Share your first experience").fetchSemanticsNodes().isEmpty() }
        val posts = runBlocking { Api.profile(me.handle).posts }
        // The stored duration equals the seconds the timer showed, so the upload carries the
        // recorded length.
        assertEquals(listOf(taken), posts.map { it.durationSec })
        assertEquals(false, posts.single().posterUrl.isNullOrBlank())
    }

    @Test fun replyRecordedFromAPostIsUploadedAndLinkedToIt() {
        val bo = account("bo")
        val me = account("rae")
        // post() returns the new post's id, checked below against the reply's link.
        val parent = post(bo)
        signIn(me)
        grant()
        launch()
        // The Video reply button on Bo's post in the feed opens the recorder for a reply.
        tapText("Video reply")
        record()
        share()
        runUploads()
        ui.waitUntil(15_000) { Uploads.items.value.isEmpty() }
        val reply = runBlocking { Api.profile(me.handle).posts }.single()
        assertEquals(parent, reply.relatedToPostId)
        // The parent counts the reply among its relations.
        assertEquals(1, runBlocking { Api.post(parent) }.relationCount)
    }

    @Test fun replyToAPostGoneMeanwhileIsPostedOnItsOwn() {
        val me = account("rae")
        val parent = post(me)
        signIn(me)
        grant()
        launch()
        tapText("Video reply")
        record()
        // The parent is deleted after recording and before sharing.
        runBlocking { Api.deletePost(parent) }
        share()
        runUploads()
        ui.waitUntil(15_000) { Uploads.items.value.isEmpty() }
        // The upload still publishes, with no parent set on the post.
        assertNull(runBlocking { Api.profile(me.handle).posts }.single().relatedToPostId)
    }

    @Test fun recordingMadeInAClubLandsInThatClub() {
        val owner = account("olga")
        val me = account("rae")
        // The nanoTime remainder gives the club name a varying suffix of up to five digits.
        val id = asUser(owner) { Api.createClub("Kites ${System.nanoTime() % 100000}", "") }
        asUser(me) { Api.joinClub(id) }
        signIn(me)
        grant()
        launch()
        // The tent-tree icon opens the clubs tab.
        tapIcon("tent-tree")
        tapText("Open")
        waitForText("No experiences yet")
        tapText("Video")
        val taken = record()
        share()
        // Matched as a substring, since "Sending" is part of a longer label.
        waitForText("Sending", substring = true)
        runUploads()
        ui.waitUntil(15_000) { Uploads.items.value.isEmpty() }
        // clubItems returns a pair; its first part lists the club's items, here the one take.
        assertEquals(listOf(taken), runBlocking { Api.clubItems(id) }.first.map { it.durationSec })
    }

    @Test fun recordingOnTopOfADmThreadIsSentIntoItAsAReply() {
        val bob = account("bob")
        val me = account("rae")
        asUser(bob) {
            // Bob sends Rae a 2-second voice note: a 2000-byte file is uploaded in parts and then
            // committed with its part count and byte size.
            val f = File(app.cacheDir, "seed-${System.nanoTime()}").apply { writeBytes(ByteArray(2000) { it.toByte() }) }
            val t = Api.startSanityMedia(me.handle, "voice", 2.0, "audio/mp4")
            val r = R2Upload.upload(f, t) {}
            Api.commitSanityMedia(t.postId, t.assetId, t.token, r.partCount, r.byteSize, "voice", 2.0, null)
        }
        signIn(me)
        grant()
        launch()
        // The footprints icon opens the vibes inbox, where Bob's thread is listed.
        tapIcon("footprints")
        tapText("Bob Test")
        waitForText("0:02")
        // A swipe right across the 0:02 voice note starts a reply to it.
        ui.onAllNodesWithText("0:02").onFirst().performTouchInput { swipeRight(centerX, centerX + 400f) }
        waitForText("Replying")
        tapText("Video")
        // In a thread the finished take offers a single "Send".
        val taken = record("Send")
        tapText("Send")
        waitForText("Voice")
        // Re-fetches the single thread's messages on every call, so each check below reads fresh
        // server state.
        val thread = { runBlocking { Api.sanityMessages(Api.sanityThreads().single().id) } }
        ui.waitUntil(15_000) { thread().any { it.kind == "video" } }
        val video = thread().single { it.kind == "video" }
        // The video is Rae's own and carries the timer's duration.
        assertEquals(true to taken, video.mine to video.durationSec)
        assertEquals(thread().single { it.kind == "voice" }.id, video.replyToMessageId)
        // The video ended the reply: the next voice note replies to nothing.
        gone("Replying")
        recordVoice()
        // The test writes 2000 bytes into the queued voice note's file and then taps Retry to send
        // it.
        File(MediaSends.items.value.single { it.kind == "voice" }.file).writeBytes(ByteArray(2000) { it.toByte() })
        tapText("Retry")
        ui.waitUntil(15_000) { thread().any { it.mine && it.kind == "voice" } }
        // The voice note sent after the video carries no reply link.
        assertNull(thread().single { it.mine && it.kind == "voice" }.replyToMessageId)
    }
}
