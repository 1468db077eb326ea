package com.nordenia.network.ui

/** Content type of the item at the given index. */
class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Unlike KeyAtIndex, this may return null, which NoContentType always does.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
