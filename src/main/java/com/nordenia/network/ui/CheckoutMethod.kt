/*
 * Starts checkout for the chosen interval and method, then opens the returned payment or stores
 * the failure message. Busy is cleared afterwards on either outcome.
 */
package com.nordenia.network.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.nordenia.network.data.Billing

internal suspend fun checkoutMethod(
  method: Billing.Method,
  extraMinor: Long,
  interval: MutableState<String>,
  context: Context,
  error: MutableState<String?>,
  busy: MutableState<Boolean>
) {
  runCatching { Billing.checkout(interval.value, method.provider, extraMinor, method.autoRenew) }
    .onSuccess { Billing.openPayment(context, it) }
    .onFailure { error.value = it.message }
  busy.value = false
}
