package com.nordenia.network.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/** Haptic tiers (tick / long press / confirm). */
class Haptics(private val view: View) {
    /** Light tap feedback. */
    fun tick() { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) }
    /** Long-press feedback. */
    fun long() { view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
    fun longPress() = long()
    fun tap() = tick()
    /** Opening the post reader confirms. */
    fun openReader() = confirm()
    /** Confirmation feedback; falls back to a virtual-key tap before API 30. */
    fun confirm() {
        // HapticFeedbackConstants.CONFIRM exists only from API 30 (R), so older releases use
        // VIRTUAL_KEY instead.
        view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.VIRTUAL_KEY
        )
    }
}
