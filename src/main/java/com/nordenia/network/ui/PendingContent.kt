/*
 * Renders the pending send at index i as a PendingMediaBubble.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nordenia.network.data.PendingSend

private class PendingContent(
    val items: List<PendingSend>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // An index outside items throws.
        PendingMediaBubble(items[i])
    }
}
