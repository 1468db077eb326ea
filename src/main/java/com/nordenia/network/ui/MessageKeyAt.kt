package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class MessageKeyAt(
    val key: (Api.SanityMessage) -> Any?,
    val items: List<Api.SanityMessage>,
) : (Int) -> Any? {
    /**
     * Applies key to the message at [index]; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
