/*
 * Writes the given composable, or null, into the shared state, so passing null clears what it
 * held.
 */
package com.nordenia.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class BarSetter(
    private val bar: MutableState<(@Composable () -> Unit)?>,
) : ((@Composable () -> Unit)?) -> Unit {
    override fun invoke(content: (@Composable () -> Unit)?) {
        bar.value = content
    }
}
