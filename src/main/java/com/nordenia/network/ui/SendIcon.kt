package com.nordenia.network.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/** Send icon, muted while the input is blank. */
@Composable
fun BoxScope.SendIcon(textState: MutableState<String>) {
    // Whitespace-only text counts as blank, so spaces alone keep the icon muted.
    Lucide("send", 17.dp, if (textState.value.isBlank()) Brand.muted else Brand.accent)
}
