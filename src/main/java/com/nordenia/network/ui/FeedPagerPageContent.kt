/*
 * Renders one feed pager page: it takes the page's post from the shared posts state and shows it
 * in a creator pager or a single post page. Each branch gets the pool's player for that page, is
 * active only on the current page, and writes deletions back into posts.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.nordenia.network.data.Post

internal class FeedPagerPageContent(
    private val initial: List<Post>?,
    private val creatorSwipe: Boolean,
    private val pool: PlayerPool,
    private val pager: PagerState,
    private val onProfile: (String) -> Unit,
    private val onRelate: (Post) -> Unit,
    private val topInset: PaddingValues,
    private val posts: MutableState<List<Post>>,
    private val shown: SnapshotStateMap<Int?, Post?>,
) {

    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
            // Page indices wrap around the list, so with 5 posts page 7 shows post 2; the list
            // must be non-empty here.
            val post = posts.value[page % posts.value.size]
            // Creator pages are used when there is no initial list or when creator swiping is on.
            if (initial == null || creatorSwipe) {
                // The creator post being viewed is stored in shown under this page number, and a
                // deletion changes posts only when it hits this page's post.
                CreatorPager(
                    item = post,
                    player = pool.playerFor(page),
                    active = page == pager.currentPage,
                    onCreatorPage = { cp: Post -> shown[page] = cp },
                    onRelate = onRelate,
                    onProfile = onProfile,
                    onDeleted = { id: String ->
                        if (post.id == id) posts.value = posts.value.filter({ it.id != id })
                    },
                    topInset = topInset,
                )
            } else {
                // Here any deleted id is filtered out of posts.
                PostPage(
                    item = post,
                    player = pool.playerFor(page),
                    active = page == pager.currentPage,
                    onProfile = onProfile,
                    onRelate = onRelate,
                    topInset = topInset,
                    onDeleted = { id: String -> posts.value = posts.value.filter({ it.id != id }) },
                )
            }
  }
}
