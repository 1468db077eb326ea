/*
 * Turns an index into a key computed from both the index and its item.
 */
package com.nordenia.network.ui

private class ProfileItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
