/*
 * Tests a post's comment sheet. Comments and replies are seeded through Api, one account signs in,
 * and the sheet is used through long-press menus and the send arrow. Each change is checked by
 * reading comments and replies back from the server. comment finds the id it returns by body, so
 * the bodies under one post are all distinct.
 */
package com.nordenia.network

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTouchInput
import com.nordenia.network.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 18: a post's comments, their replies, adding, replying, editing, deleting and copying. */
@Config(qualifiers = "w400dp-h860dp")
class CommentsTest : AppTest() {
    /** [body] on [postId] as [a], under [parent]; returns the comment's id. */
    private fun comment(a: Account, postId: String, body: String, parent: String? = null): String = asUser(a) {
        // Looks in the post's list for a top-level comment and in the parent's list for a reply.
        // first matches by body, so a repeated body would return the earliest match.
        Api.addComment(postId, body, parent)
        (if (parent == null) Api.comments(postId) else Api.replies(parent)).first { it.body == body }.id
    }

    /**
     * Waits for the text, long-presses its first node and picks the action from the menu that
     * opens.
     */
    private fun menu(body: String, action: String) {
        waitForText(body)
        ui.onAllNodesWithText(body).onFirst().performTouchInput { longClick() }
        tapText(action)
    }

    private fun send(hint: String, body: String) {
        type(hint, body)
        tapIcon("arrow-up")
    }

    private fun openComments() {
        tapText("Comments", substring = true)
        waitForText("Add a comment")
    }

    @Test fun readRepliesAddACommentAndReply() {
        val bo = account("bo")
        val me = account("ada")
        val id = post(bo)
        val top = comment(bo, id, "nice light")
        comment(bo, id, "thanks", top)
        signIn(me)
        launch()
        openComments()
        tapText("View 1 reply")
        waitForText("thanks")
        send("Add a comment", "lovely")
        waitForText("lovely")
        menu("nice light", "Reply")
        waitForText("Replying to @${bo.handle}")
        send("Reply…", "agreed")
        waitForText("agreed")
        ui.waitUntil(15_000) {
            // Polls until both server lists hold the expected bodies in this order, so both sends
            // have landed before the edit.
            runBlocking { Api.comments(id).map { it.body } == listOf("nice light", "lovely") && Api.replies(top).map { it.body } == listOf("thanks", "agreed") }
        }
        // The comment added here now stands under the server's id, so an edit reaches it.
        menu("lovely", "Edit")
        field("lovely").performTextClearance()
        send("Edit comment", "lovely, truly")
        ui.waitUntil(15_000) { runBlocking { Api.comments(id) }.map { it.body } == listOf("nice light", "lovely, truly") }
    }

    @Test fun editOwnReplyDeleteOwnCommentAndCopy() {
        val bo = account("bo")
        val me = account("ada")
        val id = post(bo)
        val top = comment(bo, id, "nice light")
        comment(me, id, "agreed", top)
        comment(me, id, "lovely")
        signIn(me)
        launch()
        openComments()
        tapText("View 1 reply")
        menu("agreed", "Edit")
        waitForText("Editing a comment")
        field("agreed").performTextClearance()
        send("Edit comment", "agreed, truly")
        // The Editing a comment banner going away shows that the edit was sent before the server
        // is checked.
        gone("Editing a comment")
        waitForText("agreed, truly")
        assertEquals("agreed, truly", runBlocking { Api.replies(top) }.single().body)
        menu("lovely", "Delete")
        gone("lovely")
        ui.waitUntil(15_000) { runBlocking { Api.comments(id) }.map { it.body } == listOf("nice light") }
        menu("nice light", "Copy")
        // Polls copied until it returns the comment's text.
        ui.waitUntil(15_000) { copied() == "nice light" }
    }

    @Test fun aCommentTheServerRefusesIsTakenBack() {
        val id = post(account("bo"))
        signIn(account("ada"))
        launch()
        openComments()
        waitForText("No comments yet")
        // A 1001-character body is one the server turns down. The comment shown at once must
        // therefore disappear, and the server's list stays empty.
        val long = "a".repeat(1001)
        send("Add a comment", long)
        waitForText("Couldn't refresh — showing what's cached")
        gone(long)
        assertEquals(emptyList<Any>(), runBlocking { Api.comments(id) })
    }
}
