package com.nordenia.network.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Ref

// Composable content that renders the segmented row with the current padding and font size.
class ShellKtSegmentedRow(
    private val options: List<Pair<String, String>>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val overVideo: Boolean,
    private val pad: Ref.FloatRef,
    private val fs: Ref.FloatRef,
) : Function2<Composer?, Int, Unit> {
    /**
     * Both refs are read when invoked, not at construction, so padding or font-size values
     * assigned later are used.
     */
    override fun invoke(p1: Composer?, p2: Int) = SegmentedRow(options, selected, onSelect, overVideo, pad.element, fs.element)
}
