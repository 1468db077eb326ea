package com.nordenia.network.data

/** The current user's own profile. */
data class Me(val username: String, val displayName: String, val avatarUrl: String?)
