/*
 * Drives the feed on Robolectric. Posts from several accounts are seeded, one account signs in,
 * and the tests swipe, tap and search. They check what is shown, which PlayerView is playing, and
 * the server's state through Api. playing walks the activity's view tree, because the player is an
 * Android View rather than a Compose node. closeSearch finds the header's close button by where it
 * sits on screen.
 */
package com.nordenia.network

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.nordenia.network.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 14–17 and 19–22: the feed, its search, a creator's posts, reactions, the transcript, the author, deleting, video replies. */
@Config(qualifiers = "w400dp-h860dp")
class FeedTest : AppTest() {
    /** The post id the player on screen holds and is set to play, if any. */
    private fun playing(s: ActivityScenario<MainActivity>): String? {
        // Set by the nested walk. If several players are set to play, the last one walked over
        // wins.
        var id: String? = null
        fun walk(v: View) {
            // A player counts only when playWhenReady is set, so a paused player leaves id
            // unchanged.
            if (v is PlayerView) v.player?.takeIf { it.playWhenReady }?.currentMediaItem?.let { id = it.mediaId }
            // Recurses into every child, so a PlayerView is found at any depth.
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        // The walk runs on the main thread inside onActivity and starts at the window's decor
        // view.
        s.onActivity { walk(it.window.decorView) }
        return id
    }

    /** The header's own close button: the rightmost "x" in the header. */
    private fun closeSearch() {
        val xs = ui.onAllNodesWithContentDescription("x").fetchSemanticsNodes()
        // Keeps the nodes described as x whose top is above 60 px in root coordinates, then clicks
        // the one furthest right by its index. maxBy throws if none lies in the header.
        ui.onAllNodesWithContentDescription("x")[xs.indices.filter { xs[it].boundsInRoot.top < 60f }.maxBy { xs[it].boundsInRoot.left }].performClick()
    }

    @Test fun forYouAndFollowingShowOtherAccountsPostsThatPlayAndWatchingIsSent() {
        val bo = account("bo")
        val me = account("ada")
        asUser(me) { Api.follow(bo.handle) }
        val id = post(bo, "sunrise over the lake")
        post(account("cy"), "city lights")
        signIn(me)
        val s = launch()
        waitForText("city lights")
        tapText("Following")
        waitForText("sunrise over the lake")
        gone("city lights")
        // Bo's post is the only one on Following, so its id must be the one set to play.
        ui.waitUntil(15_000) { playing(s) == id }
        tapText("For you")
        waitForText("city lights")
        // Leaving Bo's post sent what was watched of it, which reads the note of it.
        ui.waitUntil(15_000) { runBlocking { Api.notifications() }.single { it.kind == "followed_post" }.read }
    }

    @Test fun pullingTheFirstPageDownReloadsTheFeed() {
        val me = account("ada")
        post(account("bo"), "first light")
        signIn(me)
        launch()
        waitForText("first light")
        val fresh = word("fresh")
        post(me, fresh)
        // Drags from 200 px above the centre to 400 px below it. The fresh post was made after
        // launch, so only a reload can show it.
        ui.onRoot().performTouchInput { swipeDown(startY = centerY - 200f, endY = centerY + 400f) }
        waitForText(fresh)
    }

    @Test fun searchOfTwoOrMoreCharactersShowsMatchingPostsAndOnFollowingOnlyYourCircles() {
        val q = word("lantern")
        val bo = account("bo")
        val me = account("ada")
        // Bo's request and Ada's accept connect the two accounts; the test relies on this to make
        // Bo's posts count as Ada's circles.
        asUser(bo) { Api.requestConnection(me.handle) }
        asUser(me) { Api.acceptConnection(bo.handle) }
        post(bo, "$q parade")
        post(account("cy"), "$q fair")
        post(bo, "bo later")
        post(account("dee"), "quiet morning")
        signIn(me)
        launch()
        waitForText("quiet morning")
        tapIcon("search")
        // Only the first character is typed. The unrelated post still showing means a
        // one-character query does not filter.
        type("Search", q.take(1))
        waitForText("quiet morning")
        // The rest of the word goes into the same text field, which brings the query to two or
        // more characters.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput(q.drop(1))
        waitForText("$q fair")
        gone("quiet morning")
        // Closing the search clears it; on Following the same search finds only Bo's post.
        closeSearch()
        tapText("Following")
        waitForText("bo later")
        tapIcon("search")
        type("Search", q)
        waitForText("$q parade")
        // Counted directly: cy's matching post must be absent now that Following limits the
        // search.
        assertEquals(0, ui.onAllNodesWithText("$q fair").fetchSemanticsNodes().size)
    }

    @Test fun aPostOpenedFromAProfileComesAheadOfTheFeed() {
        val bo = account("bo")
        post(account("cy"), "cy's newest")
        post(bo, "bo's corner")
        signIn(account("ada"))
        launch()
        tapText("Bo Test")
        tapText("bo's corner")
        waitForText("Comments")
        // Swiping up from the opened post reaches the feed that follows it, which holds cy's post.
        ui.onRoot().performTouchInput { swipeUp(startY = centerY + 200f, endY = centerY - 300f) }
        waitForText("cy's newest")
    }

    @Test fun swipingSidewaysPagesThroughTheCreatorsPosts() {
        val bo = account("bo")
        post(bo, "bo one")
        post(bo, "bo two")
        post(bo, "bo three")
        signIn(account("ada"))
        launch()
        waitForText("bo three")
        // A 300 px leftward drag through the centre moves to the creator's next older post. Posts
        // are made one, two, three, so three shows first.
        ui.onRoot().performTouchInput { swipeLeft(startX = centerX + 150f, endX = centerX - 150f) }
        waitForText("bo two")
        ui.onRoot().performTouchInput { swipeLeft(startX = centerX + 150f, endX = centerX - 150f) }
        waitForText("bo one")
    }

    @Test fun reactionsToggleAndCount() {
        val id = post(account("bo"), "tap me")
        signIn(account("ada"))
        launch()
        waitForText("tap me")
        tapText("🔥")
        waitForText("🔥 1")
        // mine holds the signed-in account's own reactions.
        assertEquals(listOf("🔥"), runBlocking { Api.reactions(id) }.mine)
        tapText("🔥 1")
        gone("🔥 1")
        // Tapping the counted chip takes the reaction back, and the server's count drops to zero.
        assertEquals(0, runBlocking { Api.reactions(id) }.count)
        // A double tap on the video reacts with the first of the set.
        ui.onAllNodesWithText("tap me").onFirst().performTouchInput { doubleClick() }
        waitForText("❤️ 1")
    }

    @Test fun transcriptOpensAndHides() {
        val id = post(account("bo"), "quiet words")
        signIn(account("ada"))
        launch()
        tapText("Transcribe")
        // With no transcript set, opening the transcript reports that there are no words.
        waitForText("No words in this one")
        tapText("Hide")
        gone("No words in this one")
        // Given words, the card holds them all; closed, the caption line shows the line being played.
        gateway.setTranscript(id, "one two three four five six seven eight")
        tapText("Transcribe")
        waitForText("one two three four five six seven eight")
        tapText("Hide")
        // Once the card is hidden, only the first six words stay visible as the caption line.
        waitForText("one two three four five six")
        gone("one two three four five six seven eight")
    }

    @Test fun relateToTheAuthorAndTakeItBack() {
        val bo = account("bo")
        val me = account("ada")
        // Following alone is no relation: the pill still offers Relate.
        asUser(me) { Api.follow(bo.handle) }
        post(bo, "bo's corner")
        signIn(me)
        launch()
        waitForText("bo's corner")
        tapText("Relate")
        waitForText("Requested")
        // Relate sends a request that stays pending. Tapping Requested withdraws it and leaves no
        // connection at all.
        assertEquals(listOf("pending"), runBlocking { Api.connections() }.map { it.status })
        tapText("Requested")
        waitForText("Relate")
        assertEquals(emptyList<Api.Connection>(), runBlocking { Api.connections() })
    }

    @Test fun deleteOwnPostFromTheFeed() {
        val me = account("ada")
        val mine = word("mine")
        post(me, mine)
        signIn(me)
        launch()
        waitForText(mine)
        // Your own post offers no relate button.
        gone("Relate")
        // ellipsis opens the post's menu, which holds Delete experience.
        tapIcon("ellipsis")
        tapText("Delete experience")
        gone(mine)
        // Ada's only post is gone, so her profile lists no posts.
        assertTrue(runBlocking { Api.profile(me.handle).posts }.isEmpty())
    }

    @Test fun aPostShowsItsVideoRepliesAndTheMenuOpensTheRecorder() {
        val bo = account("bo")
        val id = post(bo, "answer me")
        // relatedTo makes cy's post a video reply to Bo's post.
        post(account("cy"), "an answer", relatedTo = id)
        signIn(account("ada"))
        launch()
        waitForText("an answer")
        // The reply shows first. Swiping up reaches the post it answers, whose label counts one
        // reply.
        ui.onRoot().performTouchInput { swipeUp(startY = centerY + 200f, endY = centerY - 300f) }
        waitForText("Video reply · 1")
        tapIcon("ellipsis")
        tapText("Reply with a video")
        waitForText("Record")
    }
}
