package com.nordenia.network.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.nordenia.network.data.Profile

/**
 * In search mode, a pending error message replaces the no-match text. onCreate is passed only
 * outside search and when profile.isMe; otherwise it is null.
 */
@Composable
internal fun BoxScope.EmptyExperiences(asking: Boolean, topPad: Dp, profile: Profile?, onCreate: () -> Unit, error: MutableState<String?>) = EmptyState(
    if (asking) "search" else "plus",
    if (asking) error.value ?: "No matching experiences" else "No experiences yet",
    Modifier.fillMaxSize().padding(top = topPad, bottom = navHeight),
    if (asking || profile?.isMe != true) null else onCreate,
)
