/*
 * Draws a pending media placeholder whose size comes from a known bubble width, using a fixed
 * portrait 9:16 box and handing the content to Shimmer.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── Pending placeholder sized from the known width (9:16) ───────────────

@Composable fun ColumnScope.PendingWidthMedia(w: Dp, inner: @Composable BoxScope.() -> Unit) {
    // Removes the padding from both sides. For example, a width of 240 dp with a pad of 8 dp
    // leaves 224 dp.
    val width = w - chatMediaPad * 2
    // The height is width × 16 / 9, so a width of 224 dp gives a height of about 398 dp.
    Shimmer(
        Modifier.padding(start = chatMediaPad, end = chatMediaPad, bottom = chatMediaPad).size(width, width * 16 / 9),
        RoundedCornerShape(12.dp),
        inner,
    )
}
