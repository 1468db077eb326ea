package com.nordenia.network.ui

import com.nordenia.network.data.PendingSend

private class PendingContentTypeAt(
    val contentType: (PendingSend) -> Any?,
    val items: List<PendingSend>,
) : (Int) -> Any? {
    /**
     * Applies contentType to the pending send at [index]; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
