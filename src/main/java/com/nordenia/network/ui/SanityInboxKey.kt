/*
 * Maps a list index to the key the given function derives from that item.
 */
package com.nordenia.network.ui

private class SanityInboxKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
