/*
 * Maps a list index to the content type the given function assigns to that item.
 */
package com.nordenia.network.ui

private class SanityInboxContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
