package com.nordenia.network.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Moves the swipe offset to [next] at once, without animating. */
internal suspend fun snapSwipeOffset(offset: Animatable<Float, AnimationVector1D>, next: Float) =
    offset.snapTo(next)
