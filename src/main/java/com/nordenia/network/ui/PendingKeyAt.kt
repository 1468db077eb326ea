package com.nordenia.network.ui

import com.nordenia.network.data.PendingSend

private class PendingKeyAt(
    val key: (PendingSend) -> Any?,
    val items: List<PendingSend>,
) : (Int) -> Any? {
    /**
     * Applies key to the pending send at [index]; out-of-range indices throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
