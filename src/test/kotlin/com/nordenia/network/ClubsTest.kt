/*
 * Drives the clubs screens on Robolectric through Compose UI. Each test seeds accounts and clubs
 * with Api calls run inside asUser, signs one account in and launches MainActivity. It then taps,
 * types and waits, and finally reads the server's state back through Api. The Mic shadow is
 * installed for every test by the class's Config, so a stopped recording leaves bytes at the
 * recorder's output path. pickJpeg answers an image picker that the UI has already launched, so it
 * must follow the tap that opens the picker. voice seeds clips with the start, upload and commit
 * calls, in that order.
 */
package com.nordenia.network

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.nordenia.network.data.Api
import com.nordenia.network.data.R2Upload
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaRecorder

/** Jobs 36–40: the clubs directory, a new club, the club page, posting into it, the owner's settings. */
@Config(qualifiers = "w400dp-h860dp", shadows = [ClubsTest.Mic::class])
class ClubsTest : AppTest() {
    /** The microphone of these tests: it leaves a short clip at the path the app gave the recorder. */
    @Implements(MediaRecorder::class)
    class Mic : ShadowMediaRecorder() {
        /**
         * Calls the shadow's own stop first, so the file is written once recording has ended. The
         * 2048 bytes are each their index cut to a byte, so the clip is never empty.
         */
        @Implementation override fun stop() {
            super.stop()
            File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
        }
    }

    /** Answers the system image picker the app launched with a small JPEG. */
    private fun pickJpeg(sc: ActivityScenario<MainActivity>) {
        // Lets the tap that opened the picker settle, so the launched intent is already recorded
        // when the shadow is asked for it.
        ui.waitForIdle()
        // nanoTime in the name gives each pick its own file, so two picks in one test never
        // overwrite one another.
        val f = File(app.filesDir, "pick-${System.nanoTime()}.jpg")
        // ImageIO writes a blank 24 by 10 RGB image as JPEG, which gives a small file the app can
        // decode.
        ImageIO.write(BufferedImage(24, 10, BufferedImage.TYPE_INT_RGB), "jpg", f)
        // Feeds the result back through the activity's shadow, so the app's result callback gets
        // RESULT_OK with a file Uri as if a user had picked it.
        sc.onActivity { act ->
            val started = shadowOf(act).nextStartedActivityForResult
            // Fails the test if the app launched anything other than a GET_CONTENT picker.
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
    }

    /**
     * Returns a cache file of exactly the given length, filled with the byte 7, for use as an
     * upload body.
     */
    private fun upload(bytes: Int) = File(app.cacheDir, "up-${System.nanoTime()}").apply { writeBytes(ByteArray(bytes) { 7 }) }

    /**
     * Seeds a two-second voice clip into club id. The start call gives a ticket, 1500 bytes are
     * uploaded against it, and the commit reports the part count and byte size from that upload
     * along with the same duration.
     */
    private suspend fun voice(id: String) {
        val t = Api.startClubVoice(id, 2.0)
        val r = R2Upload.upload(upload(1500), t) {}
        Api.commitClubVoice(id, t, r.partCount, r.byteSize, 2.0)
    }

    /** A long press on a bubble's media, just below its sender's name. */
    private fun longPressBelow(name: String) =
        ui.onAllNodesWithText(name, true).onFirst().performTouchInput { longClick(Offset(centerX, height + 60.dp.toPx())) }

    /**
     * Olga's club is not in Mia's list at first. All plus a search on the unique word finds it,
     * joining opens its empty page, and Leave from the list empties the list again. Api then
     * confirms the leave.
     */
    @Test fun directorySearchesJoinsOpensAndLeaves() {
        val owner = account("olga")
        val me = account("mia")
        val name = word("Lanterns")
        // The owner creates the club, so the account signed in later starts as a non-member.
        val id = asUser(owner) { Api.createClub("$name walkers", "Night walks") }
        signIn(me)
        launch()
        tapIcon("tent-tree")
        waitForText("No clubs yet")
        tapText("All")
        tapIcon("search")
        type("Search clubs", name)
        // Exactly one Join button means the search has narrowed the list to this club before Join
        // is tapped.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Join").fetchSemanticsNodes().size == 1 }
        waitForText("$name walkers")
        tapText("Join")
        waitForText("No experiences yet")
        tapIcon("arrow-left")
        tapText("Leave")
        waitForText("No clubs yet")
        // The read runs as the signed-in account, so it checks that account's own membership after
        // leaving in the UI.
        assertFalse(asUser(me) { Api.club(id).member })
    }

    /**
     * A non-member who opens a club sees its description and a Join club button. After joining,
     * leaving from the All list keeps the club in the results, with Join offered again.
     */
    @Test fun nonMemberSeesInfoAndJoinsThereAndLeavingFromAllKeepsItListed() {
        val owner = account("ayla")
        val me = account("ben")
        val name = word("Birders")
        val id = asUser(owner) { Api.createClub("$name club", "Dawn counts at the lake") }
        signIn(me)
        launch()
        tapIcon("tent-tree")
        tapText("All")
        tapIcon("search")
        type("Search clubs", name)
        tapText("$name club")
        waitForText("Dawn counts at the lake")
        tapText("Join club")
        waitForText("No experiences yet")
        tapIcon("arrow-left")
        tapText("All")
        tapIcon("search")
        type("Search clubs", name)
        tapText("Leave")
        // The row stays listed, so its button switches from Leave to Join instead of the row
        // disappearing.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Leave").fetchSemanticsNodes().isEmpty() }
        waitForText("Join")
        assertFalse(asUser(me) { Api.club(id).member })
    }

    /**
     * The test first tries to create a club with no title, then clears and saves an existing
     * club's title. Both are refused with the same message. Last, it saves a title over 80
     * characters and checks that the server keeps only the first 80.
     */
    @Test fun blankTitleIsRefusedOnCreateAndOnSaveAndTitlesStopAt80() {
        val me = account("hana")
        val name = word("Potters")
        // The description is empty, so only the title is under test.
        val id = asUser(me) { Api.createClub("$name wheel", "") }
        signIn(me)
        launch()
        tapIcon("tent-tree")
        tapText("New club")
        tapText("Create")
        waitForText("Give the club a title")
        tapText("Cancel")
        tapText("Open")
        waitForText("No experiences yet")
        // Tapping the club's title on its page opens the settings that hold the Title field.
        tapText("$name wheel")
        field("Title").performTextClearance()
        tapText("Save")
        waitForText("Give the club a title")
        // This is typed into the field that was just cleared, so the text sent is exactly name
        // followed by 90 x's.
        type("Title", name + "x".repeat(90))
        tapText("Save")
        waitForText("No experiences yet")
        // Whatever the length of name, the 90 x's push the title past 80 characters, so take(80)
        // is the expected cut title.
        assertEquals((name + "x".repeat(90)).take(80), asUser(me) { Api.club(id) }.title)
    }

    /**
     * Creates a club from the UI with a picked banner, finds it as the only club for the unique
     * name, and checks its description, ownership and banner URL.
     */
    @Test fun createsClubWithTitleDescriptionAndBanner() {
        val me = account("cleo")
        val name = word("Kites")
        signIn(me)
        val sc = launch()
        tapIcon("tent-tree")
        tapText("New club")
        type("Title", "$name club")
        type("Description", "Flying kites on Sundays")
        tapText("Add banner")
        // The pick must follow Add banner, which launched the picker; Change banner then shows
        // that the picture was taken.
        pickJpeg(sc)
        waitForText("Change banner")
        tapText("Create")
        waitForText("No experiences yet")
        waitForText("$name club")
        // single() fails if the search on the unique word returns no club or more than one.
        val club = asUser(me) { Api.clubs(true, name) }.single()
        assertEquals("Flying kites on Sundays", club.description)
        assertTrue(club.owner)
        assertNotNull(club.bannerUrl)
    }

    /**
     * Otto's captioned 3-second video must sit above Vera's later 2-second clip. The test then
     * transcribes the clip twice, first with no transcript set and then after the gateway has one.
     * Last, it reads the video's missing transcript and opens the video as a post.
     */
    @Test fun pageShowsItemsInTimeOrderOpensVideoAndTranscribes() {
        val owner = account("otto")
        val vera = account("vera")
        val me = account("max")
        val id = asUser(owner) { Api.createClub(word("Choir"), "") }
        // The video comes first, the voice clip after it.
        asUser(owner) {
            // This is the ordinary post path: a 3-second upload of 3000 bytes is marked uploaded
            // and given a caption. Only then is the resulting post attached to the club.
            val t = Api.startUpload(3.0)
            Api.markUploaded(t, R2Upload.upload(upload(3000), t) {}, 3.0)
            Api.editCaption(t.postId, "Warm-up scales")
            Api.attachClubPost(id, t.postId)
        }
        asUser(vera) { Api.joinClub(id); voice(id) }
        // single() requires exactly one entry in the second list of clubItems, which here is
        // Vera's clip; its id is used later to set a transcript.
        val clip = asUser(me) { Api.joinClub(id); Api.clubItems(id).second.single().id }
        signIn(me)
        launch()
        tapIcon("tent-tree")
        tapText("Open")
        waitForText("Vera", substring = true)
        waitForText("Otto", substring = true)
        // Returns a node's top edge in root coordinates, where a smaller value is higher on
        // screen.
        val top = { t: String -> ui.onAllNodesWithText(t, true).onFirst().fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Otto") < top("Vera"))
        // A voice clip: with no words the stand-in answers that no transcript could be made, which
        // offers no copy and can be tried again.
        ui.onAllNodesWithText("0:02").onFirst().performTouchInput { longClick() }
        // The long press on the first 0:02 node opens the clip's menu.
        tapText("Transcribe")
        // The app asks again after 4 s; the main looper's clock is moved on while waiting.
        ui.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            ui.onAllNodesWithText("Couldn't transcribe this one.").fetchSemanticsNodes().isNotEmpty()
        }
        ui.onAllNodesWithText("0:02").onFirst().performTouchInput { longClick() }
        waitForText("Transcribe")
        assertTrue(ui.onAllNodesWithText("Copy transcript").fetchSemanticsNodes().isEmpty())
        // Gives the clip words before the retry, so this time transcription succeeds and the text
        // can be copied.
        gateway.setTranscript(clip, "la la land")
        transcribeAndCopy("0:02", "la la land")
        // A video: its transcript is read, then it opens as a post.
        longPressBelow("Otto")
        tapText("Transcribe")
        // No transcript was set for the video, so its menu reports that there is none.
        waitForText("No transcript for this video yet.")
        longPressBelow("Otto")
        tapText("Open as post")
        // The caption set while seeding identifies the post that opened.
        waitForText("Warm-up scales")
    }

    /**
     * Noor is a member with the microphone granted, so the Mic shadow's bytes let a recorded voice
     * clip reach the server. The camera was never granted, so Video shows the access message.
     */
    @Test fun postsVoiceClipAndOpensTheRecorderForAVideo() {
        val owner = account("ines")
        val me = account("noor")
        val id = asUser(owner) { Api.createClub(word("Radio"), "") }
        asUser(me) { Api.joinClub(id) }
        signIn(me)
        // Only RECORD_AUDIO is granted here; the Video step at the end depends on the camera being
        // left out.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        tapIcon("tent-tree")
        tapText("Open")
        waitForText("No experiences yet")
        tapText("Voice")
        // Voice disappearing marks the recorder as running. Tapping mic stops it, and Mic's stop
        // writes the clip.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Voice").fetchSemanticsNodes().isEmpty() }
        tapIcon("mic")
        // Polls the server until the clip shows up among the club's items, which means the upload
        // and commit have finished.
        ui.waitUntil(15_000) { asUser(me) { Api.clubItems(id) }.second.isNotEmpty() }
        waitForText("Noor", substring = true)
        tapText("Video")
        waitForText("Camera and microphone access is needed to record.")
    }

    /**
     * The owner edits the title and description and checks both on the server, then opens the
     * one-member list. System Back and the bar's arrow each close the settings, and a second arrow
     * tap then leaves the page for the directory.
     */
    @Test fun ownerEditsTitleAndDescriptionSeesMembersAndBackClosesSettings() {
        val me = account("ruth")
        val name = word("Rowers")
        val id = asUser(me) { Api.createClub("$name crew", "Early mornings") }
        signIn(me)
        val sc = launch()
        tapIcon("tent-tree")
        tapText("Open")
        waitForText("No experiences yet")
        tapText("$name crew")
        field("Title").performTextClearance()
        type("Title", "$name eight")
        field("Description").performTextClearance()
        type("Description", "Dawn on the river")
        tapText("Save")
        waitForText("No experiences yet")
        val club = asUser(me) { Api.club(id) }
        // Both fields are compared as one pair, so a failure shows both.
        assertEquals("$name eight" to "Dawn on the river", club.title to club.description)
        tapText("$name eight")
        tapText("Members")
        waitForText("Owner")
        // With only the owner as a member, the count reads 1 members, just as the UI words it.
        waitForText("1 members")
        // The system Back, then the bar's back arrow, close the settings before leaving the page.
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("No experiences yet")
        tapText("$name eight")
        tapIcon("arrow-left")
        waitForText("No experiences yet")
        tapIcon("arrow-left")
        // New club showing means the directory is back.
        waitForText("New club")
    }

    /**
     * A long press on the club in the directory offers Upload banner, and a pick then shows Reset
     * banner. Resetting removes that button, and a second upload must bring it back.
     */
    @Test fun bannerResetThenUploadedAgainShowsAgain() {
        val me = account("bea")
        val name = word("Gliders")
        asUser(me) { Api.createClub("$name club", "") }
        signIn(me)
        val sc = launch()
        tapIcon("tent-tree")
        waitForText("$name club")
        ui.onAllNodesWithText("$name club").onFirst().performTouchInput { longClick() }
        tapText("Upload banner")
        pickJpeg(sc)
        waitForText("Reset banner")
        tapText("Reset banner")
        // Waits for Reset banner to go before uploading again, so the final wait cannot pass on
        // the old button.
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Reset banner").fetchSemanticsNodes().isEmpty() }
        tapText("Upload banner")
        pickJpeg(sc)
        waitForText("Reset banner")
    }
}
