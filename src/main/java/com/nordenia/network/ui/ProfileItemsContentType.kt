/*
 * Returns the content type that contentType gives for the item at index.
 */
package com.nordenia.network.ui

private class ProfileItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
