package com.nordenia.network.data

/** A person you can follow. */
data class Author(
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    var following: Boolean,
    val firstName: String = "",
    val lastName: String = ""
)
