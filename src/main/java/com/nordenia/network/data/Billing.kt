/*
 * Fetches billing data from the API through Api.json, parses the JSON into immutable data classes,
 * and keeps the membership state in Compose state holders for the UI to observe. refresh, probe,
 * sync and cancel write the parsed subscription into sub, and some of them also set available.
 * checkout and retry return a hosted payment link, which the caller passes to openPayment. When
 * the browser comes back, fromUri turns the deep link into a Return, and its attempt id feeds
 * sync. reset clears the shared state and the probe throttle together.
 */
package com.nordenia.network.data

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * The membership lane — plans, subscriptions, invoices and payment attempts from the billing API.
 *
 * A failed probe never hides anything: [available] only flips to true on a real answer.
 *
 * Checkout hands off to the provider's hosted page and comes back through the billing return
 * deep link (see [fromUri]), which then syncs the attempt.
 */
object Billing {
    /**
     * Timestamps read with optLong come back as 0 when the field is absent. The price fields are
     * minor units and stay 0 when the response has no plan object.
     */
    data class Sub(
        val status: String,
        val trialDaysLeft: Int?,
        val trialEndsAt: Long,
        val planLabel: String?,
        val interval: String?,
        val currency: String?,
        val priceMinor: Long,
        val extraMinor: Long,
        val provider: String?,
        val renewalMode: String?,
        val autoRenew: Boolean,
        val periodEnd: Long,
        val graceEndsAt: Long,
    )

    data class Plan(
        val code: String,
        val interval: String,
        val label: String,
        val priceMinor: Long,
        val currency: String,
    )

    /**
     * One payment provider, holding the plans it can charge in its own currency.
     */
    data class Method(
        val provider: String,
        val currency: String,
        val recommended: Boolean,
        val autoRenew: Boolean,
        val plans: List<Plan>,
    )

    /**
     * extraAllowed and extraMax come from a nested "extra" object and fall back to false and 0
     * when it is missing.
     */
    data class Plans(
        val region: String,
        val defaultProvider: String,
        val extraAllowed: Boolean,
        val extraMax: Long,
        val methods: List<Method>,
    )

    /**
     * settledAt stays 0 until the server reports a settlement time.
     */
    data class Attempt(
        val id: String,
        val method: String,
        val status: String,
        val amountMinor: Long,
        val currency: String,
        val failureReason: String?,
        val createdAt: Long,
        val settledAt: Long,
    )

    data class Invoice(
        val id: String,
        val number: String,
        val kind: String,
        val status: String,
        val interval: String?,
        val periodStart: Long,
        val periodEnd: Long,
        val totalMinor: Long,
        val extraMinor: Long,
        val currency: String,
        val method: String?,
        val failureReason: String?,
        val paidAt: Long,
        val createdAt: Long,
        val canRetry: Boolean,
        val attempts: List<Attempt> = emptyList(),
    )

    /** What the payment page's deep-link return carries back to the app. */
    data class Return(
        val attempt: String,
        val invoice: String?,
        val provider: String?,
        val status: String?,
    )

    /**
     * Set true by refresh only when a subscription was parsed, or by sync when it returns one. Set
     * false by reset, by a successful refresh with no subscription, or by a failed refresh while
     * sub is still null.
     */
    val available = mutableStateOf(false)
    val sub = mutableStateOf<Sub?>(null)

    /** A return from the hosted payment page. */
    val pendingReturn = mutableStateOf<Return?>(null)

    /** Bumped on each request to open the billing surface. */
    val openRequest = mutableIntStateOf(0)

    /** The selected surface — "channel" or "billing". */
    val tab = mutableStateOf("channel")

    /** Whether the billing banner is dismissed; [reset] brings it back. */
    val bannerHidden = mutableStateOf(false)

    /**
     * Bumping the counter as well as setting tab lets observers react even when tab is already
     * "billing".
     */
    fun requestOpen() { tab.value = "billing"; openRequest.intValue += 1 }
    /**
     * Epoch milliseconds of the last probe; a value of 0 lets the next probe run at once.
     */
    private var probedAt = 0L

    /**
     * Zeroing probedAt makes the next probe hit the network immediately instead of waiting out the
     * throttle.
     */
    fun reset() { probedAt = 0; bannerHidden.value = false; available.value = false; sub.value = null; pendingReturn.value = null; tab.value = "channel" }

    /**
     * A missing subscription object gives null. A missing status reads as "expired", and plan
     * fields become null or 0 when there is no "plan" object.
     */
    private fun parseSub(o: JSONObject?): Sub? {
        if (o == null) return null
        val plan = o.optJSONObject("plan")
        return Sub(
            status = o.optString("status", "expired"),
            trialDaysLeft = if (o.has("trialDaysLeft") && !o.isNull("trialDaysLeft")) o.optInt("trialDaysLeft") else null,
            trialEndsAt = o.optLong("trialEndsAt"),
            planLabel = plan?.optNonBlankString("label"),
            interval = plan?.optNonBlankString("interval"),
            currency = plan?.optNonBlankString("currency"),
            priceMinor = plan?.optLong("priceMinor") ?: 0,
            extraMinor = plan?.optLong("extraMinor") ?: 0,
            provider = o.optNonBlankString("provider"),
            renewalMode = o.optNonBlankString("renewalMode"),
            autoRenew = o.optBoolean("autoRenew"),
            periodEnd = o.optLong("currentPeriodEnd"),
            graceEndsAt = o.optLong("graceEndsAt"),
        )
    }

    /**
     * Gives null for an absent key, a JSON null or a blank string. Testing isNull first keeps JSON
     * null from reaching optString.
     */
    private fun JSONObject.optNonBlankString(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

    /** Reads the subscription and flips [available]/[sub]. Returns null on failure. */
    suspend fun refresh(): Sub? {
        val result = runCatching {
            val j = Api.json("GET", "/billing/subscription")
            parseSub(j.optJSONObject("subscription"))
        }
        // On success sub takes the parsed value even when it is null, and available is true only
        // if a subscription came back.
        if (result.isSuccess) { sub.value = result.getOrNull(); available.value = result.getOrNull() != null }
        // On failure a subscription already held is kept and available is left alone. For example,
        // if sub holds an active plan and the request throws, both stay as they were. Only with no
        // sub does available drop to false.
        if (result.exceptionOrNull() != null && sub.value == null) available.value = false
        return result.getOrNull()
    }

    /** Throttled ambient probe — at most one refresh every ten minutes; a failed probe never
     *  makes billing "present" (it just stays absent). */
    suspend fun probe() {
        val now = System.currentTimeMillis()
        // 10 * 60_000 is 600,000 ms. A probe at t followed by another at t+5 min returns without a
        // request. probedAt is set before refresh, so a failed probe still waits the full ten
        // minutes.
        if (now - probedAt < 10 * 60_000) return
        probedAt = now
        refresh()
    }

    suspend fun plans(region: String? = null): Plans {
        // A null region sends no query string, so the server chooses the region.
        val qs = if (region == null) "" else "?region=$region"
        val j = Api.json("GET", "/billing/plans$qs")
        // A missing "methods" array parses as an empty method list rather than failing.
        val methods = j.optJSONArray("methods") ?: JSONArray()
        return Plans(
            region = j.optString("region"),
            defaultProvider = j.optString("defaultProvider", "paypal"),
            extraAllowed = j.optJSONObject("extra")?.optBoolean("allowed") ?: false,
            extraMax = j.optJSONObject("extra")?.optLong("maxMinor") ?: 0,
            methods = (0 until methods.length()).map { i ->
                val m = methods.getJSONObject(i)
                val plans = m.optJSONArray("plans") ?: JSONArray()
                Method(
                    provider = m.optString("provider"),
                    currency = m.optString("currency"),
                    recommended = m.optBoolean("recommended"),
                    autoRenew = m.optBoolean("autoRenew"),
                    plans = (0 until plans.length()).map { j2 ->
                        val p = plans.getJSONObject(j2)
                        Plan(p.optString("code"), p.optString("interval"), p.optString("label"), p.optLong("priceMinor"), p.optString("currency"))
                    },
                )
            },
        )
    }

    /** Starts checkout and returns the hosted payment link to open in a browser. */
    suspend fun checkout(interval: String, method: String, extraMinor: Long, autoRenew: Boolean): String {
        // extraMinor is in minor units, the same scale as the Plans.extraMax limit.
        val body = JSONObject().put("interval", interval).put("method", method).put("extraMinor", extraMinor).put("autoRenew", autoRenew)
        val j = Api.json("POST", "/billing/checkout", body)
        // A missing or blank link throws, so callers never try to open an empty URL.
        return j.optNonBlankString("paymentUrl") ?: throw IllegalStateException("No payment link came back")
    }

    suspend fun cancel(): Sub? {
        val j = Api.json("POST", "/billing/cancel")
        // sub is replaced only when the response carries a subscription; available is not touched
        // here.
        return parseSub(j.optJSONObject("subscription")).also { if (it != null) sub.value = it }
    }

    private fun parseInvoice(o: JSONObject): Invoice {
        val attempts = o.optJSONArray("attempts") ?: JSONArray()
        return Invoice(
            id = o.optString("id"),
            number = o.optString("number"),
            kind = o.optString("kind"),
            status = o.optString("status"),
            interval = o.optNonBlankString("interval"),
            periodStart = o.optLong("periodStart"),
            periodEnd = o.optLong("periodEnd"),
            totalMinor = o.optLong("totalMinor"),
            extraMinor = o.optLong("extraMinor"),
            currency = o.optString("currency"),
            method = o.optNonBlankString("method"),
            failureReason = o.optNonBlankString("failureReason"),
            paidAt = o.optLong("paidAt"),
            createdAt = o.optLong("createdAt"),
            canRetry = o.optBoolean("canRetry"),
            attempts = (0 until attempts.length()).map { i ->
                val at = attempts.getJSONObject(i)
                Attempt(at.optString("id"), at.optString("method"), at.optString("status"), at.optLong("amountMinor"), at.optString("currency"), at.optNonBlankString("failureReason"), at.optLong("createdAt"), at.optLong("settledAt"))
            },
        )
    }

    suspend fun invoices(): List<Invoice> {
        val j = Api.json("GET", "/billing/invoices?limit=50")
        // At most 50 invoices are requested; a response without the array gives an empty list.
        val arr = j.optJSONArray("invoices") ?: return emptyList()
        return (0 until arr.length()).map { parseInvoice(arr.getJSONObject(it)) }
    }

    suspend fun invoice(id: String): Invoice {
        val j = Api.json("GET", "/billing/invoices/$id")
        // Throws when the response has no invoice object, so the caller gets an error rather than
        // an invoice of empty fields.
        return parseInvoice(j.optJSONObject("invoice") ?: throw IllegalStateException("Invoice not found"))
    }

    suspend fun retry(id: String): String {
        val j = Api.json("POST", "/billing/invoices/$id/retry")
        // Same contract as checkout: a new hosted link, or an exception when none came back.
        return j.optNonBlankString("paymentUrl") ?: throw IllegalStateException("No payment link came back")
    }

    suspend fun sync(attemptId: String): String {
        val j = Api.json("POST", "/billing/attempts/$attemptId/sync")
        // A returned subscription also marks billing available, because a settled payment proves
        // the lane exists.
        parseSub(j.optJSONObject("subscription"))?.let { sub.value = it; available.value = true }
        // The attempt status string is returned, with "pending" when the server leaves it out.
        return j.optString("attempt", "pending")
    }

    /** Opens the provider's hosted page in a Custom Tab. */
    fun openPayment(ctx: Context, url: String) {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(ctx, Uri.parse(url))
    }

    fun fromUri(uri: Uri): Return? {
        if (uri.scheme != "yatisharanetwork" || uri.host != "billing") return null
        if (uri.path?.startsWith("/return") != true) return null
        val attempt = uri.getQueryParameter("attempt")?.takeIf { it.isNotBlank() } ?: return null
        // invoice, provider and status pass through as given and are null when absent.
        return Return(attempt, uri.getQueryParameter("invoice"), uri.getQueryParameter("provider"), uri.getQueryParameter("status"))
    }

    /** Minor units to a display amount — whole when exact, two places otherwise. */
    fun money(minor: Long, currency: String?): String {
        // TTD and USD get fixed symbols. Any other code is prefixed with a trailing space, and a
        // null currency leaves just a single space.
        val sym = when (currency) { "TTD" -> "TT$"; "USD" -> "US$"; else -> "${currency ?: ""} " }
        // Exact amounts drop the decimals and others keep two. For example, 1500 with "USD" gives
        // "US$15", and 1999 gives "US$19.99".
        return if (minor % 100 == 0L) "$sym${minor / 100}" else "$sym${"%.2f".format(minor / 100.0)}"
    }
}
