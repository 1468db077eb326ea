/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class NotificationsPaneContentTypeWrapper(
    val contentType: (Api.Connection) -> Any?,
    private val items: List<Api.Connection>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
