/*
 * Maps a list index to the item's content type by applying contentType to items[index].
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class PeopleItemContentType(
    private val contentType: (Api.Connection) -> Any?,
    private val items: List<Api.Connection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
