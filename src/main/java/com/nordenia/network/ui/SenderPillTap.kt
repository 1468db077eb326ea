package com.nordenia.network.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Waits for a tap on the sender pill and calls [open] with [user].
 * The down and up events are consumed on the Initial pass, so tap
 * handlers on ancestors don't also react to the same tap.
 */
internal suspend fun AwaitPointerEventScope.awaitSenderPillTap(
    open: (String) -> Unit,
    user: String,
) {
    // requireUnconsumed = false lets the tap start even if another handler already consumed the
    // down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    down.consume()
    // A cancelled gesture gives null, so open is not called.
    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial) ?: return
    up.consume()
    open(user)
}
