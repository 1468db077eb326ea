/*
 * Covers the Me menu. Links between accounts are seeded through Api, and one account signs in and
 * opens the menu. From there the tests move through notifications, the people lists and the
 * profile settings, checking both the screen and the server. The class sets no screen qualifiers,
 * so it runs at the default size.
 */
package com.nordenia.network

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.nordenia.network.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 41–44: the Me menu, its notifications, the people lists, the bio and the photo. */
class MenuTest : AppTest() {
    @Test fun menuSectionsAndNotifications() {
        val me = account("ada")
        val bo = account("bo")
        val cy = account("cy")
        // Ada sends a request to Cy and Bo sends one to Ada, so Ada has one incoming request.
        asUser(me) { Api.follow(bo.handle); Api.requestConnection(cy.handle) }
        post(bo)
        asUser(bo) { Api.requestConnection(me.handle) }
        signIn(me)
        launch()
        tapIcon("menu")
        waitForText("A new video is up")
        waitForText("Bo Test posted")
        // Only requests made to you wait here, not the one you sent.
        waitForText("Relation request")
        assertEquals(1, ui.onAllNodesWithText("Relation request").fetchSemanticsNodes().size)
        // Cy only received Ada's request, so Cy must not appear in the menu.
        assertEquals(0, ui.onAllNodesWithText("Cy Test").fetchSemanticsNodes().size)
        tapText("Settings")
        waitForText("Account")
        // Settings replaces the notifications list until Notifications is tapped again.
        gone("A new video is up")
        tapText("Notifications")
        waitForText("A new video is up")
    }

    @Test fun peopleListsAcceptCancelAndOpen() {
        val me = account("ada")
        val cy = account("cy"); val di = account("di"); val ev = account("ev"); val fi = account("fi")
        asUser(cy) { Api.follow(me.handle) }
        asUser(ev) { Api.requestConnection(me.handle) }
        asUser(me) { Api.follow(di.handle); Api.requestConnection(fi.handle) }
        signIn(me)
        launch()
        tapIcon("menu")
        tapIcon("People")
        tapText("Followers")
        waitForText("Cy Test")
        tapText("Following")
        waitForText("Di Test")
        gone("Cy Test")
        tapText("Relations")
        waitForText("Ev Test")
        waitForText("Fi Test")
        // Accept answers Ev's incoming request, and Cancel request withdraws Ada's own request to
        // Fi.
        tapText("Accept")
        gone("Accept")
        tapIcon("Cancel request")
        gone("Fi Test")
        // Only the accepted link to Ev is left, and its status is connected.
        assertEquals(listOf(ev.handle to "connected"), runBlocking { Api.connections().map { it.username to it.status } })
        tapText("Ev Test")
        waitForText("Relation")
    }

    @Test fun editBioShowsOnProfile() {
        signIn(account("ada"))
        launch()
        tapIcon("menu")
        tapText("Settings")
        tapText("Profile")
        type("Bio", "Hiking at dawn")
        tapText("Save")
        waitForText("Saved")
        openMe()
        waitForText("Hiking at dawn")
    }

    @Test fun changePhotoShowsOnProfile() {
        // CAMERA is granted before launch, so the photo flow can reach Take photo.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
        val me = account("ada")
        signIn(me)
        launch()
        tapIcon("menu")
        tapText("Settings")
        tapText("Profile")
        tapText("Change photo")
        tapIcon("Take photo")
        tapIcon("Use photo")
        // Use photo going away marks the end of the photo step; the profile must then hold an
        // avatar URL.
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription("Use photo").fetchSemanticsNodes().isEmpty() }
        assertNotNull(runBlocking { Api.profile(me.handle).avatarUrl })
        openMe()
        // The photo on the profile, beside the one in the nav bar.
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription("Ada Test").fetchSemanticsNodes().size == 2 }
    }
}
