/*
 * Renders the body of a billing card inside a column: a heading, the selected payment method's
 * plan intervals, optional extra-amount choices, the provider choices and a subscribe button. The
 * caller owns all the mutable state, and this composable writes the user's picks back into it. The
 * button reads the chosen plan and the extra amount, sets busy, clears error and launches
 * checkoutMethod on the given scope. The disabled button and the busy flag both depend on
 * busy.value, so the flag keeps a second tap from starting another checkout while one runs.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Billing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.BillingPaneCardContent(
    sub: Billing.Sub,
    selectedMethod: Billing.Method?,
    plans: Billing.Plans,
    scope: CoroutineScope,
    context: Context,
    interval: MutableState<String>, // "month" | "year"
    extraMajor: MutableIntState, // optional pay-more, major units
    selectedProvider: MutableState<String?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Text(
        if (sub.status == "trialing") "Choose a plan" else "Subscribe",
        color = Brand.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )

    // Plan interval selector (per the chosen provider's prices).
    if (selectedMethod != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each plan writes its own interval string into interval, so the highlighted choice is
            // the plan whose interval matches; if none matches, no plan appears selected.
            selectedMethod.plans.forEach { p ->
                val label =
                    p.label.ifBlank { if (p.interval == "year") "Yearly" else "Monthly" }
                val price = Billing.money(p.priceMinor, p.currency)
                Choice(
                    "$label $price",
                    selected = interval.value == p.interval,
                    Modifier.weight(1f),
                ) { interval.value = p.interval }
            }
        }
        if (plans.extraAllowed) {
            Text(
                "Pay more if you like (repeats each renewal)",
                color = Brand.muted,
                fontSize = 12.sp,
            )
            // These amounts are in major units, so "TTD" gets a larger ladder than other
            // currencies; a choice of 5 becomes 500 minor units when passed to Billing.money.
            val choices =
                if (selectedMethod.currency ==
                    "TTD"
                ) {
                    listOf(0, 5, 10, 20)
                } else {
                    listOf(0, 1, 2, 5)
                }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                choices.forEach { major ->
                    val lbl =
                        if (major ==
                            0
                        ) {
                            "None"
                        } else {
                            "+" + Billing.money(major * 100L, selectedMethod.currency)
                        }
                    Choice(lbl, selected = extraMajor.intValue == major, Modifier.weight(1f)) {
                        extraMajor.intValue = major
                    }
                }
            }
        }
    }

    Text("Pay with", color = Brand.muted, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        plans.methods.forEach { m ->
            val lbl = if (m.provider == "wam") "WAM (TT$)" else "PayPal (US$)"
            Choice(lbl, selected = selectedProvider.value == m.provider, Modifier.weight(1f)) {
                // The extra amount resets only on a real provider change, because each currency
                // has its own ladder; tapping the current provider again keeps the pick.
                if (selectedProvider.value !=
                    m.provider
                ) {
                    selectedProvider.value = m.provider
                    extraMajor.intValue = 0
                }
            }
        }
    }

    if (selectedMethod != null && !selectedMethod.autoRenew) {
        Text(
            "PayPal renews by reminder for now: you'll get a link each period.",
            color = Brand.muted,
            fontSize = 12.sp,
        )
    }

    // If no plan matches the current interval, selectedPlan is null and the button shows plain
    // "Subscribe".
    val selectedPlan = selectedMethod?.plans?.firstOrNull { it.interval == interval.value }
    // The extra converts to minor units to match priceMinor: for example, 4999 + 2 × 100 gives a
    // label of 6999 minor units per period.
    val extraMinor = extraMajor.intValue * 100L
    val subLabel =
        selectedPlan?.let {
            val mo = if (interval.value == "year") "year" else "month"
            "Subscribe · ${Billing.money(it.priceMinor + extraMinor, it.currency)}/$mo"
        } ?: "Subscribe"
    Action(subLabel, "credit-card", enabled = !busy.value && selectedMethod != null) {
        // This copies the nullable parameter into a local value so the checkout call gets a
        // non-null method.
        val m = selectedMethod ?: return@Action
        busy.value = true
        error.value = null
        scope.launch { checkoutMethod(m, extraMinor, interval, context, error, busy) }
    }
}
