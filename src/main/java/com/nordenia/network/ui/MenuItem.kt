package com.nordenia.network.ui

/**
 * danger defaults to false, so only items that set it are flagged.
 */
data class MenuItem(
    val id: String,
    val label: String,
    val icon: String,
    val danger: Boolean = false,
    val onSelect: () -> Unit,
)
