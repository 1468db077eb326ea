package com.nordenia.network.ui

/**
 * Ignores the item and always returns null, so no item gets a content type.
 */
private object ProfileItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
