package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class MessageContentTypeAt(
    val contentType: (Api.SanityMessage) -> Any?,
    val items: List<Api.SanityMessage>,
) : (Int) -> Any? {
    /**
     * Applies contentType to the message at index p1; out-of-range indices throw.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
