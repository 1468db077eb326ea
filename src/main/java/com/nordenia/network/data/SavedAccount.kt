package com.nordenia.network.data

// A remembered sign-in with its access and refresh tokens.
data class SavedAccount(
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val access: String,
    val refresh: String,
)
