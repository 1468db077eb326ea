package com.nordenia.network

import androidx.compose.runtime.MutableState

// A billing open request routes to the Settings section of the menu.
internal fun applyBillingOpen(billingOpen: Int, menuSection: MutableState<String>, stack: MutableState<List<Screen>>) {
    // A count of zero or less means no open is pending.
    if (billingOpen <= 0) return
    menuSection.value = "settings"
    // Keeps exactly one Menu, on top. For example, [Home, Menu, Chat] becomes [Home, Chat, Menu].
    stack.value = stack.value.filterNot { it is Screen.Menu } + Screen.Menu
}
