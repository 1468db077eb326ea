/*
 * Suspends while animating dx back to 0 using Animatable's default spec.
 */
package com.nordenia.network.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetBubbleOffset(dx: Animatable<Float, AnimationVector1D>) { dx.animateTo(0f) }
