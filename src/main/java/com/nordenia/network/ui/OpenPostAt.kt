/*
 * Builds a tap handler that opens the shown posts at index i.
 */
package com.nordenia.network.ui

import androidx.compose.ui.geometry.Offset
import com.nordenia.network.data.Post
import com.nordenia.network.data.Profile

/**
 * map keeps order and size, so i still points at the tapped post after each post passes through
 * withOwner(profile).
 */
internal fun openPostAt(onOpen: (List<Post>, Int) -> Unit, shown: List<Post>, i: Int, profile: Profile): (Offset) -> Unit = { onOpen(shown.map { it.withOwner(profile) }, i) }
