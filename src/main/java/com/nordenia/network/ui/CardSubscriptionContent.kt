/*
 * Renders a subscription summary into a Compose column. It shows a status header, the recurring
 * charge, the payment provider, an auto-renew or trial line, and a cancel button. The only state
 * it writes is confirmCancel, which the button sets to true and nothing here resets.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordenia.network.data.Billing

internal class CardSubscriptionContent(
  private val sub: Billing.Sub,
  private val confirmCancel: MutableState<Boolean>
) {
  @Composable
  fun ColumnScope.Content() {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Sanity", color = Brand.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
      Text(statusLabel(sub), color = Brand.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    // The price line shows only when an interval is set and priceMinor is positive. The shown
    // charge includes extraMinor, so 500 plus 200 is formatted as 700, with the 200 noted
    // separately.
    sub.interval?.takeIf { sub.priceMinor > 0 }?.let {
      // Any interval other than "year" is shown as month.
      val period = if (sub.interval == "year") "year" else "month"
      val charged = Billing.money(sub.priceMinor + sub.extraMinor, sub.currency)
      val extra = if (sub.extraMinor > 0) " (includes ${Billing.money(sub.extraMinor, sub.currency)} extra)" else ""
      Text("$charged a $period$extra", color = Brand.text, fontSize = 14.sp)
    }
    // Any provider other than "wam" is labelled PayPal.
    sub.provider?.let { Text("Paid with ${if (it == "wam") "WAM" else "PayPal"}", color = Brand.muted, fontSize = 13.sp) }
    val state = setOf("active", "past_due", "cancel_at_period_end")
    // cancel_at_period_end always shows auto-renew off, even when autoRenew is true. A periodEnd
    // of 0 drops the date.
    if (sub.status in state) Text(
      if (sub.autoRenew && sub.status != "cancel_at_period_end")
        "Auto-renew on" + if (sub.periodEnd > 0) " · renews ${day(sub.periodEnd)}" else ""
      else "Auto-renew off" + if (sub.periodEnd > 0) " · ends ${day(sub.periodEnd)}" else "",
      color = Brand.muted,
      fontSize = 13.sp
    )
    if (sub.status == "trialing" && sub.trialEndsAt > 0)
      Text("Trial ends ${day(sub.trialEndsAt)}. Clubs are always free.", color = Brand.muted, fontSize = 13.sp)
    // Cancel is offered only for active or past_due, not for trialing or an already scheduled
    // cancellation.
    if (sub.status == "active" || sub.status == "past_due") {
      Spacer(Modifier.height(4.dp))
      Action("Cancel plan", "x", Brand.bg, Color(0xFFE5484D), onClick = { confirmCancel.value = true })
    }
  }
}
