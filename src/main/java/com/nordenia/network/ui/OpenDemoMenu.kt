package com.nordenia.network.ui

import androidx.compose.runtime.MutableState

/** Opens the post menu and clears the demo's pending open-menu request. */
internal suspend fun openDemoMenu(menu: MutableState<Boolean>) {
    // Clearing the flag consumes the pending demo open-menu request.
    menu.value = true; UiDemo.openMenu = false
}
