/*
 * Handles a press on an icon circle by raising both flags on press and clearing only pressed
 * afterwards, so hold stays set for the gesture that follows.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.onIconCirclePress(
    hold: MutableState<Boolean>?,
    pressed: MutableState<Boolean>,
    click: State<() -> Unit>,
    offset: Offset,
) {
    hold?.value = true
    pressed.value = true
    val released = tryAwaitRelease()
    pressed.value = false
    // tryAwaitRelease is false when the press is cancelled, so no click fires then; the click is
    // read from State, so the latest callback runs.
    if (released) click.value()
}
