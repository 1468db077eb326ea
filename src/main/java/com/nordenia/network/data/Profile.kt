package com.nordenia.network.data

/** A user profile. */
data class Profile(
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val bio: String?,
    val followerCount: Int,
    val followingCount: Int,
    /** true if the signed-in user follows this profile. */
    val isFollowing: Boolean,
    /** true if this is the signed-in user's own profile. */
    val isMe: Boolean,
    val posts: List<Post>,
    val postCount: Int = 0,
    /** connection to the signed-in user. */
    val connection: String = "none",
)
