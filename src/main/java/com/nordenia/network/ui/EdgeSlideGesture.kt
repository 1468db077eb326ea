/*
 * Turns a horizontal pointer drag into a page-slide offset that is reported through callbacks.
 * edgeSlide converts a 24dp edge band to pixels, keeps the newest callbacks in State holders, and
 * calls edgeSlideGesture again in a loop so that each call handles one touch. edgeSlideGesture
 * checks where the first touch landed, then sends a clamped offset on each accepted move and once
 * more when the finger lifts.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * A horizontal slide of the page: [onDrag] with the offset so far, [onDragEnd] with the offset at
 * release. A [rootClosable] page slides from anywhere; otherwise only from the left edge. An
 * [onlyRight] page slides only to the right.
 */
fun Modifier.edgeSlide(
    onDrag: (Float) -> Unit,
    onDragEnd: (Float) -> Unit,
    rootClosable: Boolean,
    onlyRight: Boolean,
): Modifier = composed {
    // The pointer block reads these holders when it needs them, so a new lambda takes effect
    // without restarting the gesture.
    val move = rememberUpdatedState(onDrag)
    val release = rememberUpdatedState(onDragEnd)
    val edge = with(LocalDensity.current) { 24.dp.toPx() }
    // Only the flags and the edge width restart the gesture when they change.
    pointerInput(rootClosable, onlyRight, edge) {
        while (true) edgeSlideGesture(edge, anywhere = rootClosable, onlyRight = onlyRight, move, release)
    }
}

internal suspend fun PointerInputScope.edgeSlideGesture(
    edge: Float,
    anywhere: Boolean,
    onlyRight: Boolean,
    move: State<(Float) -> Unit>,
    release: State<(Float) -> Unit>,
) {
    awaitPointerEventScope {
        // Listening on the Initial pass lets this see touches before child elements do, even
        // touches they have already consumed.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

        val width = size.width.toFloat()
        val startedRight = down.position.x >= width - edge
        val startedLeft = down.position.x <= edge
        // A right-only page must start at the left edge unless it slides from anywhere.
        if (onlyRight && !anywhere && !startedLeft) return@awaitPointerEventScope
        if (!onlyRight && !anywhere && !startedLeft && !startedRight) {
            return@awaitPointerEventScope
        }

        var totalX = 0f
        var totalY = 0f
        var tracking = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null) {
                // If the tracked pointer is missing from the event, the slide is released at
                // offset 0.
                if (tracking) release.value(0f)
                break
            }
            if (!change.pressed) {
                if (tracking) release.value(signed(totalX, startedLeft, anywhere, onlyRight))
                break
            }

            val delta = change.position - change.previousPosition
            totalX += delta.x
            totalY += abs(delta.y)
            val intentionalX = when {
                onlyRight -> totalX
                anywhere -> abs(totalX)
                startedLeft -> totalX
                else -> -totalX
            }
            // A slide starts once travel in the allowed direction passes 12px and is larger than
            // the vertical travel so far. For example, 15px across and 10px down starts it. After
            // that, every move counts.
            if (tracking || (intentionalX > 12f && intentionalX > totalY)) {
                // Consuming the change keeps children from reacting to a drag that has been taken
                // over.
                change.consume()
                move.value(signed(totalX, startedLeft, anywhere, onlyRight))
                tracking = true
            }
        }
    }
}

// Clamps the horizontal slide to the direction allowed for where the gesture started.
private fun signed(rawX: Float, startedLeft: Boolean, anywhere: Boolean, onlyRight: Boolean): Float =
    when {
        // Example for a start at the right edge: a raw value of 30 becomes 0, and a raw value of
        // -40 stays -40.
        onlyRight -> rawX.coerceAtLeast(0f)
        anywhere -> rawX
        startedLeft -> rawX.coerceAtLeast(0f)
        else -> rawX.coerceAtMost(0f)
    }
