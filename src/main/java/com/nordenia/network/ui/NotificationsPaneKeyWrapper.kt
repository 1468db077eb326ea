/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class NotificationsPaneKeyWrapper(
    val key: (Api.Connection) -> Any,
    private val items: List<Api.Connection>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
