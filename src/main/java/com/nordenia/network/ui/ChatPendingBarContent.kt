/*
 * Draws a pending media placeholder in a chat column as a full-width capsule 48 dp tall, handing
 * the given content to Shimmer to fill it.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Pending placeholder without a known width: a full-width bar ─────────

@Composable fun ColumnScope.PendingBarMedia(inner: @Composable BoxScope.() -> Unit) {
    // The padding has no top inset. The 999 dp radius is more than half of the 48 dp height, so
    // Compose clamps it and both ends round fully.
    Shimmer(
        Modifier.fillMaxWidth().padding(start = chatMediaPad, top = 0.dp, end = chatMediaPad, bottom = chatMediaPad).height(48.dp),
        RoundedCornerShape(999.dp),
        inner,
    )
}
