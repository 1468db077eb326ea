/*
 * Builds a long-press handler that gives haptic feedback, then marks this post as the one whose
 * menu is open.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.nordenia.network.data.Post

internal fun openMenuOnLongPress(haptic: Haptics, post: Post, menuFor: MutableState<Post?>): (Offset) -> Unit = { haptic.long(); menuFor.value = post }
