/*
 * When invoked, stores the message in DmReply.map under replyKey.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

internal class SanityReplyAction(
    private val message: Api.SanityMessage,
    private val replyKey: String,
) : () -> Unit {
    
    override fun invoke() {
        DmReply.map[replyKey] = message
    }
}
