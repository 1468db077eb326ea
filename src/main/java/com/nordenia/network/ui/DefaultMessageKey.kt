/*
 * Key function that returns null for every sanity message.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.Api

private object DefaultMessageKey : (Api.SanityMessage) -> Any? {
    override fun invoke(message: Api.SanityMessage): Any? = null
}
