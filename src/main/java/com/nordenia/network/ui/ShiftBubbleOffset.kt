package com.nordenia.network.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * With trigger 100, value 120 and amount 20, the offset is capped at 130.
 */
internal suspend fun shiftBubbleOffset(dx: Animatable<Float, AnimationVector1D>, amount: Float, trigger: Float) {
    // Drag may overshoot the trigger distance by at most 30% in either direction
    val next = (dx.value + amount).coerceIn(-trigger * 1.3f, trigger * 1.3f)
    dx.snapTo(next)
}
