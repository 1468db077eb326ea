package com.nordenia.network.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes every pointer change of every event, indefinitely.
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // This never returns normally. It ends only when the enclosing pointer-input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
