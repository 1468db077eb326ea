/*
 * Shows the menu switch for a section and gives it a pick action only for "notifications", where
 * picking becomes true.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MenuSectionContent(
    section: String,
    onSection: (String) -> Unit,
    picking: MutableState<Boolean>,
) {
    val onPick: (() -> Unit)? = if (section == "notifications") {
        { picking.value = true }
    } else {
        // Every other section passes null, so MenuSwitch gets no pick action.
        null
    }
    MenuSwitch(section, onSection, onPick)
}
