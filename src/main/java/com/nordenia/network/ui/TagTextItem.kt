/*
 * Shows one string as small accent-coloured text. Because the class is private, it can only be
 * used within this file.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class TagTextItem(
    private val e: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(e, color = Brand.accent, fontSize = 12.sp)
    }
}
