/*
 * Draws a full-width, pill-shaped Done button for a lazy list. Tapping it plays a haptic tick and
 * then sets the shared editing state to false, which leaves edit mode for whatever reads that
 * state.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DoneButtonItem(
    private val haptic: Haptics,
    private val editing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Box(
            Modifier.fillMaxWidth().height(36.dp).clip(CircleShape).background(Brand.surface2).tap(
                onClick = remember(haptic) { { haptic.tick(); editing.value = false } },
            ),
            contentAlignment = Alignment.Center,
        ) { Text("Done", color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
    }
}
