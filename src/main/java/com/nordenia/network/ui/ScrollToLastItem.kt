package com.nordenia.network.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scroll the chat to its last item; a failed scroll is ignored. */
internal suspend fun scrollToLastItem(total: Int, list: LazyListState) {
    // An empty list has no last index to scroll to.
    if (total <= 0) return
    runCatching { list.animateScrollToItem(total - 1) }
}
