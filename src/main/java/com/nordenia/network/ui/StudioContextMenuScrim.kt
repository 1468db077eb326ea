/*
 * Draws a dimmed, full-screen layer behind the context menu, and a tap on it runs the stored close
 * action. Both the scrim and other callers close through closeStudioContextMenu, which reads the
 * shared states at call time.
 */
package com.nordenia.network.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun AnimatedVisibilityScope.StudioContextMenuScrim(
    closing: MutableState<() -> Unit>,
    visible: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.28f))
            .tap(false, onClick = remember { { closeStudioContextMenu(closing, visible) } })
    )
}

internal fun closeStudioContextMenu(
    closing: MutableState<() -> Unit>,
    visible: MutableState<Boolean>,
) {
    // Nothing runs while visible is false.
    if (visible.value) closing.value.invoke()
}
