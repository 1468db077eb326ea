package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class MessageContentTypeAt(
    val contentType: (Api.SanityMessage) -> Any?,
    val items: List<Api.SanityMessage>,
) : (Int) -> Any? {
    /**
     * Applies contentType to the message at [index]; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
