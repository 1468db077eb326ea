/*
 * Asks the API to transcribe one voice message in its conversation and returns the call's result
 * unchanged.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

internal class SanityVoiceTranscription(
    private val conversationId: String,
    private val message: Api.SanityMessage,
) {
    suspend fun invoke() = Api.transcribeDmVoice(conversationId, message.id)
}
