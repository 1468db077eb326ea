/*
 * Turns a thread and an open callback into a no-argument action that hands that thread over.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

private class OpenThreadAction(
    private val onOpen: (Api.SanityThread) -> Unit,
    private val thread: Api.SanityThread,
) : () -> Unit {
    override fun invoke() {
        onOpen(thread)
    }
}
