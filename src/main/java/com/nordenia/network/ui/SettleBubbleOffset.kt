/*
 * Identical to resetBubbleOffset: suspends until dx animates back to 0.
 */
package com.nordenia.network.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleBubbleOffset(dx: Animatable<Float, AnimationVector1D>) { dx.animateTo(0f) }
