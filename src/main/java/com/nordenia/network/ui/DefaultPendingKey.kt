/*
 * Key function that returns null for every pending send.
 */
package com.nordenia.network.ui

import com.nordenia.network.data.PendingSend

private object DefaultPendingKey : (PendingSend) -> Any? {
    override fun invoke(pending: PendingSend): Any? = null
}
