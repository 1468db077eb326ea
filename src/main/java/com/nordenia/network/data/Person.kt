package com.nordenia.network.data

/** A user. [avatarUrl] may be null. */
data class Person(val username: String, val displayName: String, val avatarUrl: String?)
