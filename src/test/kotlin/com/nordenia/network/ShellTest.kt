/*
 * Covers the app shell: moving between tabs and pages, back handling, the background notification
 * poll with its presence ping, and the logo's colour scheme toggle. Tests act through icons and
 * text, send a system back through the activity's dispatcher with back() and drag from the left
 * edge with edgeSwipe(). State the screen does not print is read from the Session, Presence and
 * Brand singletons. The poll test stops the Compose clock so a post can be made between two polls,
 * then lets the clock run.
 */
package com.nordenia.network

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import com.nordenia.network.data.Api
import com.nordenia.network.data.Presence
import com.nordenia.network.ui.Brand
import com.nordenia.network.ui.Session
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Test

/** Jobs 3, 4 and 45: the notification poll and status pill, navigation, colour scheme and dark mode. */
class ShellTest : AppTest() {
    /**
     * Goes through onBackPressedDispatcher on the activity, so the app's registered back callbacks
     * handle it.
     */
    private fun back(s: ActivityScenario<MainActivity>) = s.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** A drag from the left edge across [fraction] of the screen. */
    private fun edgeSwipe(fraction: Float) = ui.onRoot().performTouchInput {
        // Starts 2 px in from the left edge and lasts 400 ms: 0.8 crosses most of the screen, 0.2
        // only a short way.
        swipe(Offset(2f, centerY), Offset(width * fraction, centerY), 400)
    }

    @Test fun movesThroughTabsPagesAndTheMeMenu() {
        val bo = account("bo")
        post(bo)
        signIn(account("ada"))
        val s = launch()
        waitForText("@${bo.handle}")
        tapIcon("tent-tree")
        waitForText("No clubs yet")
        tapIcon("footprints")
        waitForText("No vibes yet")
        tapText("A") // your own avatar in the nav bar
        waitForText("Share your first experience")
        // A left swipe on the Me page opens the Notifications page.
        ui.onRoot().performTouchInput { swipeLeft() }
        waitForText("Notifications")
        gone("Share your first experience")
        tapIcon("arrow-left")
        waitForText("Share your first experience")
        // Back from the Me page returns to the vibes tab that was open before it.
        back(s)
        waitForText("No vibes yet")
        gone("Share your first experience")
        // A long edge swipe leaves the vibes tab.
        edgeSwipe(0.8f)
        gone("No vibes yet")
        tapIcon("menu")
        waitForText("Notifications")
        // Tapping the logo closes the Notifications page.
        tapIcon("logo")
        gone("Notifications")
        tapIcon("search")
        // A query that matches nothing hides Bo's post; the x clears it and brings the post back.
        type("Search", "zzz")
        gone("@${bo.handle}")
        tapIcon("x")
        waitForText("@${bo.handle}")
    }

    @Test fun backRoutesOfAThreadAShortSwipeAndAMenuPage() {
        val bo = account("bo")
        post(bo)
        signIn(account("ada"))
        val s = launch()
        tapText("@${bo.handle}")
        tapText("Vibe")
        // A thread opened from a profile goes back to the inbox, with the feed beneath it.
        tapIcon("arrow-left")
        field("Search vibes")
        // A short edge swipe does not navigate: a second later the inbox is still open.
        edgeSwipe(0.2f)
        ui.mainClock.advanceTimeBy(1_000)
        field("Search vibes")
        // System back from the inbox lands on the feed.
        back(s)
        waitForText("For you")
        tapIcon("menu")
        tapIcon("People")
        tapText("Followers")
        waitForText("No one here yet")
        // The back icon on the Followers page returns to the Notifications page it was opened
        // from.
        tapIcon("back")
        gone("No one here yet")
        waitForText("Notifications")
    }

    @Test fun feedQueryStaysInAnOpenFieldAfterAPagePops() {
        val bo = account("bo")
        post(bo)
        signIn(account("ada"))
        val s = launch()
        waitForText("@${bo.handle}")
        tapIcon("search")
        type("Search", "zzz")
        gone("@${bo.handle}")
        tapText("A")
        waitForText("Share your first experience")
        back(s)
        // The feed's search field is open again with its query kept after the Me page pops.
        waitForText("zzz")
        tapIcon("x")
        waitForText("@${bo.handle}")
    }

    @Test fun pollShowsABannerForANewPostOfSomeoneFollowedAndPingsPresence() {
        val bo = account("bo")
        val me = account("ada")
        asUser(me) { Api.follow(bo.handle) }
        signIn(me)
        launch()
        // Waits until the session has loaded Ada.
        ui.waitUntil(15_000) { Session.me?.username == me.handle }
        // The first poll only takes stock; its presence ping shows you online.
        ui.waitUntil(15_000) {
            runBlocking { Api.profile(me.handle) }
            // Presence flags are keyed by lower-cased handle.
            Presence.flags.value[me.handle.lowercase()] == true
        }
        // The clock stands still while another account posts, so no poll runs in between.
        ui.mainClock.autoAdvance = false
        post(bo)
        // Ada is signed in again after Bo's post so the next poll runs under her session.
        signIn(me)
        // Twenty seconds on the clock let a poll run and find Bo's post.
        ui.mainClock.advanceTimeBy(20_000)
        ui.mainClock.autoAdvance = true
        waitForText("Bo Test posted. A new video is up")
        // The banner then goes away on its own.
        gone("Bo Test posted. A new video is up")
    }

    @Test fun logoLongPressCyclesTheSchemeAndDarkModeAndKeepsThem() {
        signIn(account("ada"))
        var s = launch()
        waitForIcon("logo")
        ui.onAllNodesWithContentDescription("logo").onFirst().performTouchInput { longClick() }
        // One long press turns the scheme blue and switches dark mode on.
        ui.waitUntil(15_000) { Brand.schemeId == "blue" && Brand.dark }
        s.close()
        s = launch()
        waitForIcon("logo")
        // After a relaunch the window background holds the dark colour and the scheme stays blue,
        // so both choices outlive the activity.
        s.onActivity { assertEquals(0xFF111111.toInt(), (it.window.decorView.background as ColorDrawable).color) }
        assertEquals("blue", Brand.schemeId)
        ui.onAllNodesWithContentDescription("logo").onFirst().performTouchInput { longClick() }
        // A further long press moves on to violet with dark mode off.
        ui.waitUntil(15_000) { Brand.schemeId == "violet" && !Brand.dark }
    }
}
