/*
 * Follows one pointer gesture from first down until every pointer is up, then dismisses the photo
 * confirmation unless hold was set during it, such as by onIconCirclePress.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.confirmHoldGesture(
    hold: MutableState<Boolean>,
    confirmPhoto: MutableState<Boolean>,
    shooting: MutableState<Boolean>,
    confirmOut: MutableState<String?>,
) {
    // The Initial pass with requireUnconsumed = false lets this see the down even if child
    // handlers consume it.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Wait until every pointer has been lifted.
    var event = awaitPointerEvent(PointerEventPass.Final)
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent(PointerEventPass.Final)
    }
    // A plain tap outside held controls clears the confirm, shooting and output state together.
    if (!hold.value) {
        confirmPhoto.value = false
        shooting.value = false
        confirmOut.value = null
    }
    // Cleared after every gesture, so hold only counts for the gesture that set it.
    hold.value = false
}
