/*
 * Refetches the conversation's messages to read the current transcript state of one message,
 * matched by id.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

internal class SanityTranscriptLookup(
    private val conversationId: String,
    private val message: Api.SanityMessage,
) {
    suspend fun invoke(): Pair<String?, String?> {
        val fresh = Api.sanityMessages(conversationId).find { it.id == message.id }
        // Status comes first and text second, and both are null when no fetched message matches.
        return (fresh?.transcriptStatus to fresh?.transcript)
    }
}
