package com.nordenia.network.data

/**
 * A clip whose upload hasn't reached its final state yet.
 */
data class PendingUpload(
    val id: String,
    val file: String,
    val thumb: String?,
    val durationSec: Double,
    val stage: Stage = Stage.Uploading,
    val progress: Float = 0f,
    /** Set once the post is published. */
    val postId: String? = null,

    // When [relatedToPostId] is set the clip is a reply to that post.
    val relatedToPostId: String? = null,
    /** Club to record a reply with. */
    val clubId: String? = null,
) {
    /**
     * New uploads start at Uploading with progress 0; no stage here marks a finished upload.
     */
    enum class Stage { Uploading, Processing, Failed }
}
