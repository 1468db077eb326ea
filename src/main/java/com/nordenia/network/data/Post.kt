package com.nordenia.network.data

/**
 * A feed/profile video, playable from [hlsUrl] or [videoUrl].
 */
data class Post(
    val id: String,
    val author: Author,
    val hlsUrl: String?,
    val posterUrl: String?,
    val durationSec: Double,
    val reactionCount: Int,
    val commentCount: Int,
    val sample: Boolean = false,
    val videoUrl: String? = null,
    val caption: String = "",       // empty when none
    val publishedAt: Long = 0L,     // 0 when unknown
    val relatedToPostId: String? = null, // non-null ⇒ this row is a reply to that post
    val relationCount: Int = 0,
)
