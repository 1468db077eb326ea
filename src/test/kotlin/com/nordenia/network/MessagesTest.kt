/*
 * Tests direct messages. Voice notes and videos are seeded through the same start, upload and
 * commit calls that the data layer offers. One account then signs in, opens a thread, and plays,
 * searches, replies, records, retries, deletes, transcribes and shares. Unsent voice notes stay in
 * MediaSends' list, which outbox filters for one thread. Tests write the clip into a waiting file
 * before Retry so the send can go through. lowest picks the bottom-most match, which is the newest
 * bubble.
 */
package com.nordenia.network

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import com.nordenia.network.data.Api
import com.nordenia.network.data.MediaSends
import com.nordenia.network.data.R2Upload
import com.nordenia.network.data.UploadService
import com.nordenia.network.data.Uploads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Jobs 30–35: the inbox, a thread, voice notes and their outbox, transcripts, deleting, sharing a video. */
@Config(qualifiers = "w400dp-h800dp")
class MessagesTest : AppTest() {
    /**
     * 2000 bytes of a repeating pattern. They seed media, fill an unsent note's file before a
     * retry, and are compared byte for byte with a shared video.
     */
    private val clip = ByteArray(2000) { it.toByte() }

    /** Sends [to] a voice note or video of [seconds] through the app's data layer, as the signed-in account. */
    private suspend fun send(to: Account, kind: String, seconds: Double) {
        val f = File(app.cacheDir, "seed-${System.nanoTime()}").apply { writeBytes(clip) }
        // A voice note is sent as audio/mp4, and any other kind as video/mp4.
        val t = Api.startSanityMedia(to.handle, kind, seconds, if (kind == "voice") "audio/mp4" else "video/mp4")
        val r = R2Upload.upload(f, t) {}
        // The commit passes back the ids and token from the start call, plus the part count and
        // byte size from the upload. The last argument is left null.
        Api.commitSanityMedia(t.postId, t.assetId, t.token, r.partCount, r.byteSize, kind, seconds, null)
    }

    private fun openThread(name: String) {
        tapIcon("footprints")
        tapText(name)
    }

    /** Signs in as an account that Bob has sent a voice note, with the microphone allowed, and opens his thread. */
    private fun openThreadWithBob(): Account {
        val bob = account("bob")
        val me = account("ann")
        asUser(bob) { send(me, "voice", 2.0) }
        signIn(me)
        // RECORD_AUDIO is granted before launch, so tests that start here can record at once.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        openThread("Bob Test")
        return bob
    }

    /**
     * Keeps only the entries whose target is the DM target for this account's handle.
     */
    private fun outbox(other: Account) = MediaSends.items.value.filter { it.target == MediaSends.dmTarget(other.handle) }

    /** The lowest node on screen that [m] finds: the one in the newest bubble. */
    private fun lowest(m: SemanticsMatcher): SemanticsNodeInteraction {
        val nodes = ui.onAllNodes(m).fetchSemanticsNodes()
        // The largest top in root coordinates is the node lowest on screen. maxBy throws if
        // nothing matches.
        return ui.onAllNodes(m)[nodes.indices.maxBy { nodes[it].boundsInRoot.top }]
    }

    @Test fun inboxListsThreadsSearchesAndOpensOne() {
        val bob = account("bob")
        val cy = account("cy")
        val me = account("ann")
        asUser(bob) { send(me, "voice", 2.0) }
        asUser(cy) { send(me, "video", 3.0) }
        signIn(me)
        launch()
        tapIcon("footprints")
        waitForText("Voice note")
        waitForText("Cy Test")
        type("Search vibes", "bob")
        // Searching bob hides Cy's thread, while Bob's stays to be opened.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Cy Test").fetchSemanticsNodes().isEmpty() }
        tapText("Bob Test")
        waitForText("0:02")
    }

    @Test fun threadPlaysVoiceAndVideoSearchesAndRepliesToAMessage() {
        val bob = account("bob")
        val me = account("ann")
        asUser(me) { send(bob, "voice", 5.0) }
        asUser(bob) { send(me, "voice", 2.0); send(me, "video", 3.0) }
        signIn(me)
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        openThread("Bob Test")
        // Ann's own 5-second note is the oldest, so seeing it shows that the thread has loaded.
        waitForText("0:05")
        // The lowest play-fill control belongs to the newest bubble; starting it must show
        // pause-fill.
        lowest(hasContentDescription("play-fill")).performClick()
        waitForIcon("pause-fill")
        // A click 60 dp below the lowest Bob Test name lands on that bubble's media; the play icon
        // must show afterwards.
        lowest(hasText("Bob Test")).performTouchInput { click(Offset(centerX, height + 60.dp.toPx())) }
        waitForIcon("play")
        tapIcon("search")
        // Searching for Ann's own handle leaves only her note, so Bob's 0:02 note goes away.
        type("Search this chat", me.handle)
        ui.waitUntil(15_000) { ui.onAllNodesWithText("0:02").fetchSemanticsNodes().isEmpty() }
        waitForText("0:05")
        ui.onNode(hasSetTextAction()).performTextClearance()
        waitForText("0:02")
        // A rightward swipe on Bob's 0:02 bubble starts a reply to it.
        ui.onAllNodesWithText("0:02").onFirst().performTouchInput { swipeRight(centerX, centerX + 400f) }
        waitForText("Replying")
        recordVoice()
        // The recorder left no clip, so the note waits unsent. Writing the bytes into its file
        // lets Retry send it.
        File(outbox(bob).single().file).writeBytes(clip)
        tapText("Retry")
        waitForText("0:01")
        // Bob's side: the new note replies to his voice note.
        val seen = asUser(bob) { Api.sanityMessages(Api.sanityThreads().single().id) }
        // On Bob's side, the 1-second note's replyToMessageId must equal the id of his own voice
        // note.
        assertEquals(seen.single { it.mine && it.kind == "voice" }.id, seen.single { it.durationSec == 1.0 }.replyToMessageId)
    }

    @Test fun recordsAndSendsVoiceNoteRetryingAFailedSendAndDismissingAnother() {
        // The first recording fails to send and offers Dismiss and Retry. Once the file is written
        // and retried, the note arrives as 0:01 and leaves the outbox. A second unsent note is
        // dismissed, which deletes its file, so Bob receives only one note.
        val bob = openThreadWithBob()
        recordVoice()
        waitForText("Dismiss")
        File(outbox(bob).single().file).writeBytes(clip)
        tapText("Retry")
        waitForText("0:01")
        ui.waitUntil(15_000) { outbox(bob).isEmpty() }
        recordVoice()
        val file = File(outbox(bob).single().file)
        tapText("Dismiss")
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Not sent").fetchSemanticsNodes().isEmpty() }
        assertFalse(file.exists())
        val got = asUser(bob) { Api.sanityMessages(Api.sanityThreads().single().id) }.filterNot { it.mine }
        assertEquals(listOf("voice" to 1.0), got.map { it.kind to it.durationSec })
    }

    /** A recorder whose stop() fails, as a real one does when it has captured almost no audio. */
    @Implements(MediaRecorder::class)
    class ShadowSilentRecorder : ShadowMediaRecorder() {
        /**
         * stop throws on every call, so the test can check that nothing gets queued.
         */
        @Implementation override fun stop(): Unit = throw RuntimeException("stop failed")
    }

    /**
     * Only this test installs the failing recorder, through its own Config.
     */
    @Config(shadows = [ShadowSilentRecorder::class])
    @Test fun aVoiceNoteStoppedBeforeAnyAudioIsNotSent() {
        val bob = openThreadWithBob()
        tapText("Voice")
        waitForText("0:00")
        tapIcon("mic")
        gone("0:00")
        assertEquals(emptyList<Any>(), outbox(bob))
    }

    @Test fun voiceNoteAsksForTheMicrophoneAndSendsItselfAtAnHour() {
        val bob = account("bob")
        val me = account("ann")
        asUser(bob) { send(me, "voice", 2.0) }
        signIn(me)
        val sc = launch()
        openThread("Bob Test")
        tapText("Voice")
        ui.waitForIdle()
        // Checks that the app asked for the microphone alone, then answers that request with a
        // denial.
        sc.onActivity { a ->
            val ask = shadowOf(a).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions)
            a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitForText("Microphone access is needed for a voice note.")
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tapText("Voice")
        waitForText("0:00")
        // An hour on, the thread sends the note itself (the recorder left no file, so it waits as not sent).
        ui.mainClock.advanceTimeBy(3_600_000L)
        // 3,600,000 ms is one hour. The note then waits as Not sent, with a length of 3600 seconds
        // recorded.
        waitForText("Not sent")
        waitForText("Voice")
        // A zero delta means the recorded length must be exactly 3600.0.
        assertEquals(3600.0, outbox(bob).single().seconds, 0.0)
    }

    @Test fun clearingTheThreadSearchBringsTheNewestMessageBackIntoView() {
        val bob = account("bob")
        val me = account("ann")
        // Sixteen notes alternate senders, Bob on odd counts and Ann on even ones, and each lasts
        // its own count in seconds. That makes 0:16 Ann's newest note.
        for (i in 1..16) if (i % 2 == 1) asUser(bob) { send(me, "voice", i.toDouble()) } else asUser(me) { send(bob, "voice", i.toDouble()) }
        signIn(me)
        launch()
        openThread("Bob Test")
        waitForText("0:16")
        tapIcon("search")
        type("Search this chat", "bob")
        // Searching bob hides Ann's 0:16 note.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("0:16").fetchSemanticsNodes().isEmpty() }
        ui.onNode(hasSetTextAction()).performTextClearance()
        // Polls until assertIsDisplayed stops throwing, which means 0:16 is back on screen.
        ui.waitUntil(15_000) { runCatching { ui.onAllNodesWithText("0:16").onFirst().assertIsDisplayed() }.isSuccess }
    }

    @Test fun transcribesVoiceNoteAndCopiesTheTranscript() {
        openThreadWithBob()
        // The thread holds only Bob's note, so its id gets the transcript before the UI asks for
        // one.
        gateway.setTranscript(runBlocking { Api.sanityMessages(Api.sanityThreads().single().id) }.single().id, "see you at noon")
        waitForText("0:02")
        ui.onAllNodesWithText("0:02").onFirst().performTouchInput { longClick() }
        transcribeAndCopy("0:02", "see you at noon")
    }

    @Test fun deletesOwnMessageOnlyOnceTheServerHas() {
        val bob = account("bob")
        val me = account("ann")
        asUser(me) { send(bob, "voice", 5.0); send(bob, "voice", 7.0) }
        asUser(bob) { send(me, "voice", 2.0) }
        signIn(me)
        launch()
        openThread("Bob Test")
        waitForText("0:07")
        // Deleted elsewhere: the server refuses, and the bubble stays with the error shown.
        runBlocking { Api.sanityMessages(Api.sanityThreads().single().id).single { it.durationSec == 7.0 }.id.let { Api.deleteSanityMessage(it) } }
        // The 7-second note is already gone on the server; deleting it in the UI must show the
        // error and keep the bubble.
        ui.onAllNodesWithText("0:07").onFirst().performTouchInput { longClick() }
        tapText("Delete")
        waitForText("No such message", substring = true)
        waitForText("0:07")
        ui.onAllNodesWithText("0:05").onFirst().performTouchInput { longClick() }
        tapText("Delete")
        ui.waitUntil(15_000) { ui.onAllNodesWithText("0:05").fetchSemanticsNodes().isEmpty() }
        // Bob sees only his own 2-second note, so the 5-second one was deleted.
        assertEquals(listOf(2.0), asUser(bob) { Api.sanityMessages(Api.sanityThreads().single().id) }.map { it.durationSec })
        signIn(me)
        // Only your own messages offer Delete.
        ui.onAllNodesWithText("0:02").onFirst().performTouchInput { longClick() }
        waitForText("Transcribe")
        assertEquals(0, ui.onAllNodesWithText("Delete").fetchSemanticsNodes().size)
    }

    @Test fun sharesAReceivedVideoAsOwnPost() {
        val bob = account("bob")
        val me = account("ann")
        asUser(bob) { send(me, "video", 3.0) }
        signIn(me)
        launch()
        openThread("Bob Test")
        // Waits for two or more Bob Test nodes before picking the lowest one, whose media is the
        // video.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Bob Test").fetchSemanticsNodes().size >= 2 }
        lowest(hasText("Bob Test")).performTouchInput { longClick(Offset(centerX, height + 60.dp.toPx())) }
        // The queue length before sharing, so the wait below can see a new upload added.
        val queued = Uploads.items.value.size
        tapText("Share experience")
        ui.waitUntil(15_000) { Uploads.items.value.size > queued }
        // The first queued file must hold the same bytes as the seeded clip that was received.
        assertArrayEquals(clip, File(Uploads.items.value.first().file).readBytes())
        // Robolectric records started services without running them. So the service is built from
        // the intent the app started and given one start command.
        Robolectric.buildService(UploadService::class.java, shadowOf(app as Application).nextStartedService).create().startCommand(0, 1)
        // Polls, for up to 30 s, until Ann's own creator posts are no longer empty.
        ui.waitUntil(30_000) { runBlocking { Api.creatorPosts(me.handle).first }.isNotEmpty() }
    }
}
