package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Billing

/**
 * Cancels the current subscription, reports a failure through [error],
 * then reloads all billing data.
 */
internal suspend fun cancelAndReloadBilling(
    error: MutableState<String?>,
    region: MutableState<String?>,
    plans: MutableState<Billing.Plans?>,
    method: MutableState<String?>,
    invoices: MutableState<List<Billing.Invoice>?>
) {
    // A failure with no message sets error to null.
    runCatching { Billing.cancel() }.onFailure { e -> error.value = e.message }
    // Reload runs whether or not cancel succeeded.
    loadAll(region, plans, method, invoices)
}
