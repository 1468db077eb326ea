/*
 * Renders the billing section as Compose UI: a two-tab switcher, a dismissible trial banner, and a
 * pane with the subscription card, a plan picker, invoice history and invoice detail. Shared state
 * is read from and written to the observable values on Billing (available, tab, sub, bannerHidden,
 * pendingReturn). BillingPane holds its own remembered states, which loadAll fills with plans, the
 * chosen provider and invoices. When pendingReturn is set, the pane syncs that payment attempt,
 * shows a status card, reloads everything and then clears pendingReturn. Tapping a history row
 * swaps the main content for InvoiceDetail until its back button clears the selection.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Billing
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats epoch milliseconds as a day, short month and year in the device locale, using a new
 * formatter on each call. Zero or negative input returns an empty string, so callers can drop
 * missing dates by filtering out blanks or by checking for values above zero first.
 */
internal fun day(ms: Long): String {
    if (ms <= 0) return ""
    val f = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
    return f.format(Date(ms))
}

@Composable
fun BillingTabs() {
    // Nothing is drawn while Billing.available is false, so the tab bar never shows where billing
    // is not offered.
    if (!Billing.available.value) return
    val haptics = rememberHaptics()

    Row(
        modifier = Modifier
            .height(36.dp)
            .clip(CircleShape)
            .background(Brand.surface2)
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each pair is a tab id and its label. Tapping a tab writes its id into Billing.tab, and
        // the tab whose id equals the current value gets the accent fill and white text.
        listOf("channel" to "Channel settings", "billing" to "Billing").forEach { (id, label) ->
            val active = Billing.tab.value == id
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(if (active) Brand.accent else Color.Transparent)
                    .tap {
                        haptics.tick()
                        Billing.tab.value = id
                    }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (active) Color.White else Brand.muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun TrialBanner(modifier: Modifier = Modifier) {
    // The probe is started before the early returns below, so it runs once each time the banner
    // enters composition, even while there is no subscription yet or the banner is hidden.
    LaunchedEffect(Unit) { Billing.probe() }
    val su = Billing.sub.value ?: return
    if (!Billing.available.value) return
    // The banner shows only for a trialing subscription with a known number of days left, and only
    // until the dismiss button sets bannerHidden.
    if (su.status != "trialing" || Billing.bannerHidden.value) return
    val days = su.trialDaysLeft ?: return
    val haptics = rememberHaptics()
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(CircleShape)
            .background(Brand.surface2)
            .tap {
                haptics.tick()
                // A tap on the body of the banner, outside the dismiss button, asks Billing to
                // open the billing view.
                Billing.requestOpen()
            }
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(name = "clock", tint = Brand.accent, size = 13.dp)
        Spacer(Modifier.width(6.dp))
        // Exactly 1 uses the singular form. Any other count, for example 3, gives "Free trial · 3
        // days left", and 0 gives "0 days left".
        Text(
            if (days == 1) "Free trial \u00b7 1 day left" else "Free trial \u00b7 $days days left",
            color = Brand.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
        Spacer(Modifier.width(2.dp))
        // The dismiss target sets bannerHidden to true, which makes the check above return early
        // on the next composition, so the banner stays gone for as long as that flag holds.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .semantics { contentDescription = "Dismiss" }
                .tap { Billing.bannerHidden.value = true },
            contentAlignment = Alignment.Center,
        ) {
            Lucide(name = "x", tint = Brand.muted, size = 12.dp)
        }
    }
}

/**
 * Maps a subscription status to its display text. Dates are appended only when their timestamp is
 * above zero, so past_due with a grace end gives "Payment due · access until <date>", and without
 * one it gives just "Payment due". A trial with a null day count reads "Free trial". Any status
 * not listed reads "Expired".
 */
internal fun statusLabel(s: Billing.Sub): String = when (s.status) {
    "trialing" -> "Free trial" + (s.trialDaysLeft?.let {
        if (it == 1) " \u00b7 1 day left" else " \u00b7 $it days left"
    } ?: "")
    "active" -> "Active"
    "cancel_at_period_end" -> "Cancelling" + (if (s.periodEnd > 0) " \u00b7 ends ${day(s.periodEnd)}" else "")
    "past_due" -> "Payment due" + (if (s.graceEndsAt > 0) " \u00b7 access until ${day(s.graceEndsAt)}" else "")
    "cancelled" -> "Cancelled"
    else -> "Expired"
}

/**
 * Returns the label and colour for an invoice or attempt status, with pending and awaiting_payment
 * sharing one label. An unknown status is shown in grey with underscores turned into spaces and
 * its first letter capitalised, so "in_review" becomes "In review".
 */
private fun invoiceChip(status: String): Pair<String, Color> = when (status) {
    "paid" -> "Paid" to Color(0xFF2E9E5B)
    "pending", "awaiting_payment" -> "Awaiting payment" to Color(0xFFD9930D)
    "failed" -> "Failed" to Color(0xFFE5484D)
    "expired" -> "Expired" to Color(0xFFE5484D)
    "cancelled" -> "Cancelled" to Color(0xFF8A8A8A)
    else -> status.replace('_', ' ').replaceFirstChar { it.uppercase() } to Color(0xFF8A8A8A)
}

@Composable
private fun Chip(status: String) {
    // The pill is filled with the status colour at 16% alpha, and its text uses the full colour.
    val (txt, color) = invoiceChip(status)
    Box(
        modifier = Modifier
            .height(24.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(txt, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Full-width rounded panel that stacks its children with an 8dp gap. The content lambda runs
    // in ColumnScope, so callers can use column modifiers such as weight.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.surface2)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
internal fun Choice(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(CircleShape)
            .background(if (selected) Brand.accent else Brand.bg)
            .tap { haptics.tick(); onClick() }
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) Color.White else Brand.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

@Composable
internal fun Action(
    text: String,
    icon: String,
    on: Color = Brand.accent,
    fg: Color = Color.White,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // Full-width button. When it is disabled, the fill drops to 40% alpha and taps are ignored
    // completely, with no haptic feedback and no onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(CircleShape)
            .background(if (enabled) on else on.copy(alpha = 0.4f))
            .tap { if (enabled) { haptics.tick(); onClick() } },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(name = icon, tint = fg, size = 16.dp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Calls Billing.refresh, then fetches plans for the current region and then invoices, in that
 * order. Refresh is not wrapped, so an exception from it ends the call before either fetch runs. A
 * failed plans fetch leaves prices and provider unchanged.
 */
internal suspend fun loadAll(
    region: MutableState<String?>,
    prices: MutableState<Billing.Plans?>,
    provider: MutableState<String?>,
    invoices: MutableState<List<Billing.Invoice>?>,
) {
    Billing.refresh()
    runCatching { Billing.plans(region.value) }.onSuccess { p ->
        prices.value = p
        // Keeps the chosen provider only if the new plans still offer it. For example, if "paypal"
        // is selected but only a "wam" method comes back, or nothing was chosen yet, provider
        // falls back to defaultProvider.
        if (provider.value == null || p.methods.none { it.provider == provider.value }) {
            provider.value = p.defaultProvider
        }
    }
    // When the invoices fetch fails, an already loaded list is kept. If nothing was loaded yet,
    // the list becomes empty, so the history shows "No payments yet." rather than a loader that
    // never ends.
    runCatching { Billing.invoices() }
        .onSuccess { invoices.value = it }
        .onFailure { if (invoices.value == null) invoices.value = emptyList() }
}

@Composable
fun BillingPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sub = Billing.sub.value
    // These states live only as long as this pane stays in composition. interval, extraMajor and
    // busy are used only by the plan card below. detail holds the invoice currently open in the
    // detail view.
    val region = remember { mutableStateOf<String?>(null) }
    val prices = remember { mutableStateOf<Billing.Plans?>(null) }
    val provider = remember { mutableStateOf<String?>(null) }
    val invoices = remember { mutableStateOf<List<Billing.Invoice>?>(null) }
    val syncing = remember { mutableStateOf(false) }
    val syncStatus = remember { mutableStateOf<String?>(null) }
    val checkError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf(false) }
    val interval = remember { mutableStateOf("month") }
    val extraMajor = remember { mutableIntStateOf(0) }
    val detail = remember { mutableStateOf<Billing.Invoice?>(null) }

    // Runs loadAll on first composition and again whenever region changes. A region change cancels
    // any load still running for the previous value.
    LaunchedEffect(region.value) {
        loadAll(region, prices, provider, invoices)
    }

    val pending = Billing.pendingReturn.value
    // Keyed on pendingReturn, so each new return value starts one sync. The syncing card replaces
    // any earlier result card while the sync runs. A failed sync stores its message and sets the
    // status to "pending", which renders as "Still checking".
    LaunchedEffect(pending) {
        val p = pending ?: return@LaunchedEffect
        syncing.value = true
        syncStatus.value = null
        runCatching { Billing.sync(p.attempt) }
            .onSuccess { syncStatus.value = it }
            .onFailure { checkError.value = it.message; syncStatus.value = "pending" }
        loadAll(region, prices, provider, invoices)
        // Refreshes the open invoice only when the detail view is showing the same invoice the
        // return refers to.
        p.invoice?.let { id -> if (detail.value?.id == id) refreshOpenInvoice(id, detail) }
        // Clearing pendingReturn stops the same return from being handled again. The effect then
        // restarts with a null key and exits at once.
        Billing.pendingReturn.value = null
        syncing.value = false
    }

    // Top and bottom padding add headerHeight and navHeight to the margins, so content starts
    // below the header height and ends above the nav height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = 16.dp,
                end = 16.dp,
                top = headerHeight + 12.dp,
                bottom = navHeight + 24.dp,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BillingTabs()

        // While a sync runs, only the loader card shows. Afterwards the result card stays until
        // the next sync resets syncStatus. "expired" and "cancelled" share a title, and any other
        // value, including "pending", reads as still checking.
        if (syncing.value) {
            Card {
                SanityLoader(Modifier.fillMaxWidth(), size = 33.dp)
                Text("Checking your payment\u2026", color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    "We're confirming with the bank. This usually takes a few seconds.",
                    color = Brand.muted, fontSize = 13.sp,
                )
            }
        } else syncStatus.value?.let { st ->
            Card {
                val title = when (st) {
                    "paid" -> "Payment received"
                    "failed" -> "Payment didn't go through"
                    "expired" -> "Payment not finished"
                    "cancelled" -> "Payment not finished"
                    else -> "Still checking"
                }
                val msg = when (st) {
                    "paid" -> "Thank you. Your plan is active."
                    "failed" -> "Nothing was charged. You can try again below."
                    "expired", "cancelled" -> "The payment page was closed or expired. You can try again below."
                    else -> "Your payment is being confirmed. This updates on its own."
                }
                Text(title, color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(msg, color = Brand.muted, fontSize = 13.sp)
            }
        }
        // Errors from sync, retry or cancel show here in red, above both the detail view and the
        // main content.
        checkError.value?.let { msg ->
            Text(msg, color = Color(0xFFE5484D), fontSize = 12.sp)
        }

        val open = detail.value
        // An open invoice takes priority over everything else. Without one, a loader shows until
        // the subscription is known, and then the main content appears. A retry clears the
        // previous error before retryInvoice runs, so only a new failure is shown.
        if (open != null) {
            InvoiceDetail(open, { detail.value = null }) {
                scope.launch {
                    checkError.value = null
                    retryInvoice(open, ctx, checkError)
                }
            }
        } else if (sub == null) {
            SanityLoader(Modifier.fillMaxWidth(), size = 48.dp)
        } else {
            Card { with(CardSubscriptionContent(sub, confirmCancel)) { Content() } }

            val p = prices.value
            // The plan card appears only after plans load and only when the status is neither
            // active nor past_due, so trialing, cancelling, cancelled and expired subscriptions
            // see it. The method is the one matching the chosen provider, or else the first one
            // offered, and it is null when no methods are offered.
            if (p != null && sub.status !in setOf("active", "past_due")) {
                val m = p.methods.firstOrNull { it.provider == provider.value } ?: p.methods.firstOrNull()
                Card { BillingPaneCardContent(sub, m, p, scope, ctx, interval, extraMajor, provider, busy, checkError) }
            }

            Text("History", color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
            val list = invoices.value
            // A null list means invoices have not loaded yet, which is different from an empty
            // result.
            when {
                list == null -> SanityLoader(Modifier.fillMaxWidth(), size = 33.dp)
                list.isEmpty() -> Text("No payments yet.", color = Brand.muted, fontSize = 13.sp, modifier = Modifier.fillMaxWidth())
                else -> list.forEach { inv ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brand.surface2)
                            .tap { detail.value = inv; scope.launch { refreshOpenInvoice(inv.id, detail) } }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Joins the period dates with an en dash and drops any missing date,
                            // so with only a start date a single date shows. When both are
                            // missing, the creation date is used instead.
                            Text(
                                listOf(day(inv.periodStart), day(inv.periodEnd))
                                    .filter { it.isNotBlank() }
                                    .joinToString(" \u2013 ")
                                    .ifBlank { day(inv.createdAt) },
                                color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                            )
                            Text(Billing.money(inv.totalMinor, inv.currency), color = Brand.muted, fontSize = 12.sp)
                        }
                        Chip(inv.status)
                    }
                }
            }
        }
    }

    // Confirmation menu for cancelling. The label names the end date only when periodEnd is known.
    // Choosing cancel clears the shown error and runs the cancel-and-reload helper with the pane's
    // states, so plans and invoices can be reloaded afterwards.
    if (confirmCancel.value) {
        val dismiss = { confirmCancel.value = false }
        StudioContextMenu(
            primary = "Cancel at the end of this period?",
            items = listOf(
                MenuItem(
                    id = "cancel",
                    label = "Yes, cancel" + (if (sub != null && sub.periodEnd > 0) " (ends ${day(sub.periodEnd)})" else ""),
                    icon = "x",
                    destructive = true,
                ) {
                    scope.launch {
                        checkError.value = null
                        cancelAndReloadBilling(checkError, region, prices, provider, invoices)
                    }
                },
                MenuItem("keep", "Keep my plan", icon = "check") {},
            ),
            onDismiss = dismiss,
        )
    }
}

@Composable
private fun InvoiceDetail(
    inv: Billing.Invoice,
    back: () -> Unit,
    retry: () -> Unit,
) {
    // The header holds the back button, the invoice number and the status chip. It is followed by
    // a card of details, a list of attempts when there are any, and an optional retry button.
    val haptics = rememberHaptics()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Brand.surface2)
                .semantics { contentDescription = "Close invoice" }
                .tap { haptics.tick(); back() },
            contentAlignment = Alignment.Center,
        ) { Lucide(name = "arrow-left", tint = Brand.text, size = 16.dp) }
        Spacer(Modifier.width(10.dp))
        Text(
            "Invoice ${inv.number.ifBlank { "" }}",
            color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        Chip(inv.status)
    }
    Card {
        // Label/value row, skipped when the value is blank.
        @Composable
        fun line(label: String, value: String) {
            if (value.isBlank()) return
            Row {
                Text(label, color = Brand.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(value, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // When both period dates are missing, the range is blank and the Period row is skipped.
        val range = listOf(day(inv.periodStart), day(inv.periodEnd))
            .filter { it.isNotBlank() }
            .joinToString(" \u2013 ")
        line("Period", range)
        // The extra amount is appended only when extraMinor is above zero, and it uses the invoice
        // currency.
        line("Amount", Billing.money(inv.totalMinor, inv.currency) +
            (if (inv.extraMinor > 0) " (incl. ${Billing.money(inv.extraMinor, inv.currency)} extra)" else ""))
        // A null method becomes an empty string, which makes line skip the Method row.
        line("Method", when (inv.method) {
            "wam" -> "WAM"; "paypal" -> "PayPal"; else -> inv.method.orEmpty()
        })
        // Any kind other than "renewal" is labelled First payment.
        line("Type", if (inv.kind == "renewal") "Renewal" else "First payment")
        if (inv.paidAt > 0) line("Paid", day(inv.paidAt))
        inv.failureReason?.let { Text(it, color = Color(0xFFE5484D), fontSize = 12.sp) }
    }

    if (inv.attempts.isNotEmpty()) {
        Text("Attempts", color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        inv.attempts.forEach { a ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brand.surface2)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${when (a.method) { "wam" -> "WAM"; "paypal" -> "PayPal"; else -> a.method }} \u00b7 ${Billing.money(a.amountMinor, a.currency)}",
                        color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        day(a.settledAt.takeIf { it > 0 } ?: a.createdAt) +
                            (a.failureReason?.let { " \u00b7 $it" } ?: ""),
                        color = Brand.muted, fontSize = 12.sp, maxLines = 2,
                    )
                }
                Chip(a.status)
            }
        }
    }

    // Retry is never offered for paid or cancelled invoices. Otherwise it shows when the invoice
    // reports canRetry or its status is failed or awaiting_payment. For example, an expired
    // invoice with canRetry false gets no button.
    if (inv.status != "paid" && inv.status != "cancelled" && (inv.canRetry || inv.status == "failed" || inv.status == "awaiting_payment")) {
        Action("Retry payment", icon = "refresh-cw", onClick = { retry() })
    }
}
