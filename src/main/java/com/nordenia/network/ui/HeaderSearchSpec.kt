package com.nordenia.network.ui

/** Header search bar configuration. */
data class HeaderSearchSpec(
    val value: String,
    val placeholder: String = "Search",
    val alwaysOpen: Boolean = false,
    val onValue: (String) -> Unit,
)
