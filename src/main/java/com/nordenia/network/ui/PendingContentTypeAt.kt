package com.nordenia.network.ui

import com.nordenia.network.data.PendingSend

private class PendingContentTypeAt(
    val contentType: (PendingSend) -> Any?,
    val items: List<PendingSend>,
) : (Int) -> Any? {
    /**
     * Applies contentType to the pending send at p1; out-of-range indices throw.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
