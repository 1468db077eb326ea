package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Billing

/** Re-fetches an invoice and replaces the open one if it still shows the same invoice. */
internal suspend fun refreshOpenInvoice(id: String, open: MutableState<Billing.Invoice?>) {
    // Fetch failures are dropped; an invoice opened meanwhile is not overwritten.
    runCatching { Billing.invoice(id) }.onSuccess { fresh ->
        if (open.value?.id == fresh.id) open.value = fresh
    }
}
