/*
 * Retries the invoice by id, then opens the returned payment or stores the failure message. It
 * returns the Result to the caller.
 */
package com.nordenia.network.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.nordenia.network.data.Billing

internal suspend fun retryInvoice(invoice: Billing.Invoice, context: Context, error: MutableState<String?>) =
  runCatching { Billing.retry(invoice.id) }
    .onSuccess { Billing.openPayment(context, it) }
    .onFailure { error.value = it.message }
