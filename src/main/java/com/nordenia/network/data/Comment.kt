package com.nordenia.network.data

/**
 * A single comment with its author's details and reply count; [parentId] marks a reply made here.
 */
data class Comment(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val body: String,
    val createdAt: Long,
    val mine: Boolean,
    val replyCount: Int,
    val parentId: String? = null,
)
