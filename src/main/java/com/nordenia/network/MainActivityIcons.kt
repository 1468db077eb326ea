/*
 * Holds shared composable icon content: a Lucide arrow-left glyph at 17 dp, tinted with
 * Brand.text, drawn as Box-scoped content.
 */
package com.nordenia.network

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.nordenia.network.ui.Brand
import com.nordenia.network.ui.Lucide

internal object MainActivityIcons {
    // Back-arrow icon content for a RoundButton
    internal val backArrow: @Composable BoxScope.() -> Unit = { Lucide("arrow-left", 17.dp, Brand.text) }
}
