/*
 * Writes a non-null composable into the shared nullable state, replacing earlier content; it has
 * no way to clear it.
 */
package com.nordenia.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ClubBarSetter(
    private val bar: MutableState<(@Composable () -> Unit)?>,
) : (@Composable () -> Unit) -> Unit {
    override fun invoke(content: @Composable () -> Unit) {
        bar.value = content
    }
}
