/*
 * Wraps caller-supplied field content and draws a muted placeholder before it only while the
 * search value is empty.
 */
package com.nordenia.network.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class MessageSearchContent(
    private val value: String,
    private val placeholder: String,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // A value holding only spaces counts as non-empty and hides the placeholder.
        if (value.isEmpty()) {
            Text(placeholder, color = Brand.muted, fontSize = 13.sp)
        }
        inner()
    }
}
