package com.nordenia.network.ui

/** Key of the item at the given index. */
class KeyAtIndex(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * i must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
