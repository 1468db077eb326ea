package com.nordenia.network.ui

import androidx.compose.runtime.Composer

// Composable content that renders every option's label, unselected, at the given size.
class ShellKtSegmentedTextW(
    private val options: List<Pair<String, String>>,
    private val overVideo: Boolean,
    private val size: Float,
) : Function2<Composer?, Int, Unit> {
    /**
     * Every label passes false, so all render in unselected style whatever the current selection.
     */
    override fun invoke(p1: Composer?, p2: Int) { for ((_, label) in options) SegmentLabel(label, false, overVideo, size) }
}
