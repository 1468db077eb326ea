/*
 * Maps a grid index to the key that key computes from its item.
 */
package com.nordenia.network.ui

private class ProfileItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
