/*
 * Renders the club page for a Screen.Club and turns its callbacks into navigation. Opening a
 * thread or the recorder pushes a new screen, while going back rewrites the shared stack directly.
 * The screen passed in must be a Screen.Club, because both invoke and openRecorder cast it.
 */
package com.nordenia.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nordenia.network.ui.ClubScreen

/** The club page the root shows for a Screen.Club. */
@Composable
fun clubContent(s: Screen, setBar: (@Composable () -> Unit) -> Unit, query: String, push: (Screen) -> Unit, stack: MutableState<List<Screen>>) =
    ClubPageContent(s, setBar, query, push, stack)()

class ClubPageContent(
    private val screen: Screen,
    private val bar: (@Composable () -> Unit) -> Unit,
    private val query: String,
    private val push: (Screen) -> Unit,
    private val stack: MutableState<List<Screen>>,
) : @Composable () -> Unit {
    private fun openRecorder() {
        // The new Record screen carries this club's id as clubId, so the recording is tied to the
        // club.
        push(Screen.Record(clubId = (screen as Screen.Club).id))
    }

    @Composable
    override fun invoke() {
        // A thread opens as Screen.Posts with the tapped index and true as its third argument. For
        // back, [Feed, Clubs, Club] becomes [Feed, Clubs], while [Feed, Club] resets to [Feed,
        // Clubs].
        ClubScreen(
            (screen as Screen.Club).id,
            screen.settings,
            query = query,
            onBarSet = bar,
            onOpenThread = { posts, i ->
                push(
                    Screen.Posts(posts, i, true),
                )
            },
            onRecord = { openRecorder() },
            // Goes back to the club list if it lies underneath, otherwise resets to feed and clubs.
            onBack = {
                stack.value =
                    if (stack.value
                            .getOrNull(
                                stack.value
                                    .lastIndex - 1
                            ) == Screen.Clubs
                    )
                        stack.value
                            .dropLast(1)
                    else
                        listOf(Screen.Feed, Screen.Clubs)
            },
        )
    }
}
