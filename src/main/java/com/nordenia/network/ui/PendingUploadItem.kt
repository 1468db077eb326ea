/*
 * renders the in-flight upload at index as a pending video bubble on me's side, mapping its stage
 * to progress and failure, and handing retries to Uploads with the context and the upload's id.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.nordenia.network.data.PendingUpload
import com.nordenia.network.data.Uploads

/** an in-flight video upload as a bubble on me's side. */
@Composable
internal fun LazyItemScope.PendingUploadItem(uploads: List<PendingUpload>, index: Int, context: Context) {
        val pu = uploads[index]
        Box(Modifier.animateItem()) {
            // Processing shows progress 1f, a full bar, whatever pu.progress holds; Failed marks
            // the bubble failed; onDismiss is null, so no dismiss handler is passed.
            ChatPending(
                sender = meSender(), kind = "video",
                progress = if (pu.stage == PendingUpload.Stage.Processing) 1f else pu.progress,
                failed = pu.stage == PendingUpload.Stage.Failed,
                onRetry = remember(context, pu) { { Uploads.retry(context, pu.id) } },
                onDismiss = null,
            )
        }
}
