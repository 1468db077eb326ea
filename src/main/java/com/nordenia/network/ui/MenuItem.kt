package com.nordenia.network.ui

/**
 * destructive defaults to false, so only items that set it are flagged. The item's action is
 * given as [action], [onClick] or the trailing [onSelect].
 */
data class MenuItem(
    val id: String,
    val label: String,
    val icon: String,
    val destructive: Boolean = false,
    val action: (() -> Unit)? = null,
    val onClick: (() -> Unit)? = action,
    val onSelect: () -> Unit = requireNotNull(onClick),
)
