/*
 * Shows a Screen.Posts as a pager. Tapping a handle pushes that profile, and recording on a post
 * pushes a Record for that post's id.
 */
package com.nordenia.network

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

import com.nordenia.network.ui.FeedPager

class FeedPageContent(
    private val screen: Screen,
    private val insets: PaddingValues,
    private val push: (Screen) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keying on the screen gives each new Posts screen fresh pager state.
        key(screen) {
            // A non-club list of three posts passes null and start 0, though initialPost still
            // uses start.
            FeedPager(
                "forYou",
                { handle -> push(Screen.ProfileOf(handle)) },
                (screen as Screen.Posts).posts.takeIf { list -> list.isEmpty() || screen.fromClub },
                if (screen.fromClub)
                    screen.start
                else 0,
                { post -> push(Screen.Record(post.id)) },
                insets,
                initialPost = screen.posts.getOrNull(screen.start),
                isClubFeed = screen.fromClub,
            )
        }
    }
}
