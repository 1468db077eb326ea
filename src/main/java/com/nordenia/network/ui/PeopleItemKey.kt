/*
 * Maps a list index to its item's key via key(items[index]); index must be valid.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class PeopleItemKey(
    private val key: (Api.Connection) -> Any,
    private val items: List<Api.Connection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
