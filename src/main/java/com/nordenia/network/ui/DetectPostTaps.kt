/*
 * Turns taps on one post tile into actions: a long press opens its menu, and a plain tap opens the
 * shown list at this post.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.nordenia.network.data.Post
import com.nordenia.network.data.Profile

/**
 * detectTapGestures keeps suspending while the pointer input runs, and neither handler uses the
 * tap offset.
 */
internal suspend fun PointerInputScope.detectPostTaps(haptic: Haptics, post: Post, menuFor: MutableState<Post?>, onOpen: (List<Post>, Int) -> Unit, shown: List<Post>, i: Int, profile: Profile) = detectTapGestures(
    onLongPress = openMenuOnLongPress(haptic, post, menuFor),
    onTap = openPostAt(onOpen, shown, i, profile),
)
