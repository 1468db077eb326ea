package com.nordenia.network.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// Search icon of the header row's toggle button, tinted with the accent while open.
class ShellKtHeaderRowToggle12(
    private val open: MutableState<Boolean>,
) : Function3<BoxScope, Composer?, Int, Unit> {
    /**
     * The toggle's state is read on every invocation, so the icon shows the accent while open and
     * the text colour otherwise.
     */
    override fun invoke(p1: BoxScope, p2: Composer?, p3: Int) = Lucide(
        "search", 16.dp,
        if (headerRowToggle(open)) Brand.accent else Brand.text,
    )
}
