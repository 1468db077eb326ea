/*
 * Draws one upload cell of a lazy grid: the item at index is cast to PendingUpload, and the retry
 * callback built by retryUpload is remembered until ctx or upload changes.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.nordenia.network.data.PendingUpload

internal class ProfileItemsContent(
    private val items: List<Any>,
    private val ctx: Context,
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        val upload = items[index] as PendingUpload

        val onRetry: () -> Unit = remember(ctx, upload) { retryUpload(ctx, upload) }
        UploadTile(upload, onRetry)
    }
}
