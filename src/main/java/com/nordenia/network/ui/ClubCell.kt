package com.nordenia.network.ui

import com.nordenia.network.data.Api
import com.nordenia.network.data.Post

// A club cell: either a video post or a club voice.
internal sealed interface ClubCell {
    /**
     * Publish time for a video, creation time for a voice.
     */
    val at: Long
    /**
     * The wrapped post's or voice's own id.
     */
    val key: String

    data class Video(val post: Post) : ClubCell {
        override val key = post.id
        override val at = post.publishedAt
    }

    data class Voice(val voice: Api.ClubVoice) : ClubCell {
        override val key = voice.id
        override val at = voice.createdAt
    }
}
