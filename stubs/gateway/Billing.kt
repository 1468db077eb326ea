// Stand-in for the billing service behind the gateway (`/billing/…`, read by data/Billing.kt). A new
// account is in a free trial with days left. Checkout and retry open an invoice attempt and hand out
// a payment page on this stand-in; that page takes no payment, so an attempt stays "pending" until a
// test calls Gateway.markPaid(attemptId), the only way an attempt becomes paid. The page links back
// to the app with `yatisharanetwork://billing/return?attempt=…`.
package stubs.gateway

import org.json.JSONObject

/**
 * Keeps each account's subscription, invoices and payment attempts in memory and reads the time
 * from the gateway's clock. Every read of a subscription goes through sub(), which first moves its
 * status on: once trialEndsAt passes, a trial becomes expired, and once a paid period ends, active
 * becomes expired and cancel_at_period_end becomes cancelled. trialDaysLeft rounds up, so thirteen
 * days and one hour left reads 14. Checkout refuses an account whose plan is active or past_due.
 * It makes an invoice numbered from the count so far and opens its first attempt, and retry opens
 * another attempt on the same invoice. markPaid settles one attempt, cancels the invoice's other
 * pending attempts, sets a 30- or 365-day period and copies the plan into the subscription. A
 * second call for an invoice that is already paid changes nothing.
 */
internal class BillingDesk(private val gw: Gateway) {
    private class Price(val provider: String, val currency: String, val autoRenew: Boolean, val month: Long, val year: Long)

    private class Sub(val trialEndsAt: Long) {
        var status = "trialing"
        var interval: String? = null
        var provider: String? = null
        var currency: String? = null
        var priceMinor = 0L
        var extraMinor = 0L
        var autoRenew = false
        var periodEnd = 0L
    }

    private class Invoice(
        val id: String,
        val number: String,
        val owner: Account,
        val kind: String,
        val interval: String,
        val method: String,
        val currency: String,
        val priceMinor: Long,
        val extraMinor: Long,
        val autoRenew: Boolean,
        val createdAt: Long,
    ) {
        var status = "awaiting_payment"
        var periodStart = 0L
        var periodEnd = 0L
        var paidAt = 0L
        val attempts = mutableListOf<Attempt>()
        val totalMinor get() = priceMinor + extraMinor
    }

    private class Attempt(val id: String, val invoice: Invoice, val createdAt: Long) {
        var status = "pending"
        var settledAt = 0L
    }

    private val prices = listOf(
        Price("wam", "TTD", true, 3_500, 35_000),
        Price("paypal", "USD", false, 500, 5_000),
    )
    private val subs = HashMap<Account, Sub>()
    private val invoices = LinkedHashMap<String, Invoice>()
    private val attempts = HashMap<String, Attempt>()

    /** The account's subscription, moved on by the clock: trials and paid periods run out. */
    private fun sub(a: Account): Sub {
        val s = subs.getOrPut(a) { Sub(a.createdAt + TRIAL_MS) }
        val now = gw.now()
        if (s.status == "trialing" && now >= s.trialEndsAt) s.status = "expired"
        if (s.status in setOf("active", "cancel_at_period_end") && now >= s.periodEnd) {
            s.status = if (s.status == "active") "expired" else "cancelled"
        }
        return s
    }

    private fun subJson(a: Account): JSONObject {
        val s = sub(a)
        val left = ((s.trialEndsAt - gw.now() + DAY - 1) / DAY).coerceAtLeast(0)
        return obj(
            "status" to s.status,
            "trialDaysLeft" to if (s.status == "trialing") left else null,
            "trialEndsAt" to s.trialEndsAt,
            "plan" to s.interval?.let { i ->
                obj(
                    "code" to "${s.provider}-$i", "label" to label(i), "interval" to i, "currency" to s.currency,
                    "priceMinor" to s.priceMinor, "extraMinor" to s.extraMinor,
                )
            },
            "provider" to s.provider,
            "renewalMode" to s.provider?.let { if (s.autoRenew) "auto" else "reminder" },
            "autoRenew" to s.autoRenew,
            "currentPeriodEnd" to s.periodEnd,
            "graceEndsAt" to 0,
        )
    }

    private fun label(interval: String) = if (interval == "year") "Yearly" else "Monthly"

    private fun attemptJson(t: Attempt) = obj(
        "id" to t.id, "method" to t.invoice.method, "status" to t.status, "amountMinor" to t.invoice.totalMinor,
        "currency" to t.invoice.currency, "failureReason" to null, "createdAt" to t.createdAt, "settledAt" to t.settledAt,
    )

    private fun invoiceJson(i: Invoice) = obj(
        "id" to i.id, "number" to i.number, "kind" to i.kind, "status" to i.status, "interval" to i.interval,
        "periodStart" to i.periodStart, "periodEnd" to i.periodEnd, "totalMinor" to i.totalMinor,
        "extraMinor" to i.extraMinor, "currency" to i.currency, "method" to i.method, "failureReason" to null,
        "paidAt" to i.paidAt, "createdAt" to i.createdAt,
        "canRetry" to (i.status == "awaiting_payment"), "attempts" to arr(i.attempts.map { attemptJson(it) }),
    )

    private fun invoice(id: String, me: Account) = invoices[id]?.takeIf { it.owner == me } ?: fail(404, "No such invoice")

    private fun attempt(i: Invoice): JSONObject {
        val t = Attempt(gw.id("att"), i, gw.now())
        i.attempts += t
        attempts[t.id] = t
        return obj("paymentUrl" to "${gw.root}/pay/${t.id}", "attemptId" to t.id, "invoiceId" to i.id)
    }

    fun markPaid(attemptId: String) {
        val t = attempts[attemptId] ?: throw IllegalArgumentException("No attempt $attemptId")
        val i = t.invoice
        if (i.status == "paid") return
        val now = gw.now()
        t.status = "paid"
        t.settledAt = now
        i.attempts.filter { it != t && it.status == "pending" }.forEach { it.status = "cancelled" }
        i.status = "paid"
        i.paidAt = now
        i.periodStart = now
        i.periodEnd = now + if (i.interval == "year") 365 * DAY else 30 * DAY
        val s = sub(i.owner)
        s.status = "active"
        s.interval = i.interval
        s.provider = i.method
        s.currency = i.currency
        s.priceMinor = i.priceMinor
        s.extraMinor = i.extraMinor
        s.autoRenew = i.autoRenew && prices.first { it.provider == i.method }.autoRenew
        s.periodEnd = i.periodEnd
        gw.log("[billing] attempt $attemptId paid: invoice ${i.number}, @${i.owner.username} active until ${i.periodEnd}")
    }

    fun routes() {
        gw.api("GET", "/billing/subscription") { c -> obj("subscription" to subJson(c.me)) }
        gw.api("GET", "/billing/plans") { c ->
            val region = c.query["region"]?.uppercase()?.ifBlank { null } ?: "INTL"
            val default = if (region == "TT") "wam" else "paypal"
            obj(
                "region" to region, "defaultProvider" to default,
                "extra" to obj("allowed" to true, "maxMinor" to EXTRA_MAX),
                "methods" to arr(
                    prices.map { p ->
                        obj(
                            "provider" to p.provider, "currency" to p.currency, "recommended" to (p.provider == default),
                            "autoRenew" to p.autoRenew,
                            "plans" to arr(
                                listOf("month" to p.month, "year" to p.year).map { (i, minor) ->
                                    obj("code" to "${p.provider}-$i", "interval" to i, "label" to label(i), "priceMinor" to minor, "currency" to p.currency)
                                },
                            ),
                        )
                    },
                ),
            )
        }
        gw.api("POST", "/billing/checkout") { c ->
            val me = c.me
            if (sub(me).status in setOf("active", "past_due")) fail(409, "You already have an active plan")
            val interval = c.s("interval")
            if (interval != "month" && interval != "year") fail(400, "Choose monthly or yearly")
            val p = prices.firstOrNull { it.provider == c.s("method") } ?: fail(400, "That payment method isn't offered")
            val extra = c.json.optLong("extraMinor")
            if (extra !in 0..EXTRA_MAX) fail(400, "The extra amount is out of range")
            val kind = if (invoices.values.any { it.owner == me && it.status == "paid" }) "renewal" else "first"
            val i = Invoice(
                gw.id("inv"), "INV-%05d".format(invoices.size + 1), me, kind, interval, p.provider, p.currency,
                if (interval == "year") p.year else p.month, extra, c.json.optBoolean("autoRenew", p.autoRenew), gw.now(),
            )
            invoices[i.id] = i
            attempt(i)
        }
        gw.api("POST", "/billing/cancel") { c ->
            val s = sub(c.me)
            if (s.status != "active" && s.status != "past_due") fail(400, "There's no paid plan to cancel")
            s.status = "cancel_at_period_end"
            s.autoRenew = false
            obj("subscription" to subJson(c.me))
        }
        gw.api("GET", "/billing/invoices") { c ->
            val limit = c.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            obj("invoices" to arr(invoices.values.filter { it.owner == c.me }.sortedByDescending { it.createdAt }.take(limit).map { invoiceJson(it) }))
        }
        gw.api("GET", "/billing/invoices/{}") { c -> obj("invoice" to invoiceJson(invoice(c.p(0), c.me))) }
        gw.api("POST", "/billing/invoices/{}/retry") { c ->
            val i = invoice(c.p(0), c.me)
            if (i.status != "awaiting_payment") fail(400, "This invoice can't be paid again")
            attempt(i)
        }
        gw.api("POST", "/billing/attempts/{}/sync") { c ->
            val t = attempts[c.p(0)]?.takeIf { it.invoice.owner == c.me } ?: fail(404, "No such payment attempt")
            obj("attempt" to t.status, "invoice" to invoiceJson(t.invoice), "subscription" to subJson(c.me))
        }
        gw.web("GET", "/pay/{}") { c ->
            val t = attempts[c.p(0)] ?: return@web page(404, "Payment", "<p>No such payment.</p>")
            val i = t.invoice
            val back = "yatisharanetwork://billing/return?attempt=${enc(t.id)}&invoice=${enc(i.id)}" +
                "&provider=${enc(i.method)}&status=${enc(t.status)}"
            page(
                200,
                "Payment",
                "<p>Billing service stand-in: this page takes no payment.</p>" +
                    "<p>Invoice ${html(i.number)}: ${i.totalMinor / 100}.${"%02d".format(i.totalMinor % 100)} ${html(i.currency)}" +
                    " (${html(label(i.interval))}, ${html(i.method)})</p>" +
                    "<p>Attempt ${html(t.id)}: <b>${html(t.status)}</b></p>" +
                    "<p><a href=\"${html(back)}\">Back to the app</a></p>",
            )
        }
    }

    companion object {
        const val DAY = 24 * 3_600_000L
        const val TRIAL_MS = 14 * DAY
        const val EXTRA_MAX = 10_000L
    }
}
