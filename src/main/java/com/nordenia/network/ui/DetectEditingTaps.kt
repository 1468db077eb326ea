/*
 * Pointer gesture handler that only ever sets editing to true; nothing here turns it off.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Long press and tap both enter editing mode. */
internal suspend fun PointerInputScope.detectEditingTaps(haptic: Haptics, editing: MutableState<Boolean>) {
    // Long presses fire the long haptic, plain taps a tick.
    detectTapGestures(onLongPress = { haptic.long(); editing.value = true }, onTap = { haptic.tick(); editing.value = true })
}
