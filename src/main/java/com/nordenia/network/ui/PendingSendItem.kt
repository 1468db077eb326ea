/*
 * renders the in-flight send at index as a pending bubble on me's side, showing its kind, progress
 * and failed flag, with retry and dismiss handed off to MediaSends by the send's id.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.nordenia.network.data.MediaSends
import com.nordenia.network.data.PendingSend

/** an in-flight media send as a bubble on me's side, which can be retried or dismissed. */
@Composable
internal fun LazyItemScope.PendingSendItem(sends: List<PendingSend>, index: Int) {
        val ps = sends[index]
        Box(Modifier.animateItem()) {
            // both lambdas are keyed on ps, so they are rebuilt when the send changes.
            ChatPending(
                sender = meSender(), kind = ps.kind, progress = ps.progress, failed = ps.failed,
                onRetry = remember(ps) { { MediaSends.retry(ps.id) } },
                onDismiss = remember(ps) { { MediaSends.dismiss(ps.id) } },
            )
        }
}
