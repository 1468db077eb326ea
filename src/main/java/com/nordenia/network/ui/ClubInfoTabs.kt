/*
 * Draws a rounded two-chip row that reads and writes a shared tab string; a chip shows as selected
 * only when the string equals its value, so any other value leaves both unselected.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * The pill switcher between the club's info and members tabs; each tab
 * ticks the haptics when selected.
 */
@Composable
internal fun ClubInfoTabs(haptic: Haptics, infoTab: MutableState<String>) {
    Row(
        Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each click ticks the haptics before storing the value, and ticks again even if the chip
        // is already selected.
        ClubChip("info", "Info", infoTab.value == "info") {
            haptic.tick(); infoTab.value = "info"
        }
        ClubChip("users", "Members", infoTab.value == "members") {
            haptic.tick(); infoTab.value = "members"
        }
    }
}
