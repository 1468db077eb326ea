/*
 * Exercises the billing screens against the test gateway: the trial banner, choosing a plan, extra
 * and method, checkout opened as a Custom Tab, invoice retry and cancel, and the return link
 * delivered both to a running activity and at a cold start. Set-up checkouts call Billing.checkout
 * directly as the signed-in account, and gateway.markPaid settles an attempt on the server so the
 * app's sync sees it paid.
 */
package com.nordenia.network

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.nordenia.network.data.Billing
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 5 (the billing return) and 46–48: the trial banner, plans and checkout, invoices and cancel. */
@Config(qualifiers = "w400dp-h860dp")
class BillingTest : AppTest() {
    /**
     * The banner a new account shows; tests tap it to open billing and count it after dismissal.
     */
    private val banner = "Free trial \u00b7 14 days left"

    /** The next page the app opened in the browser (a Custom Tab). */
    private fun openedPage(): Intent {
        var i: Intent? = null
        // Robolectric hands out each started activity once, so starts that are not VIEW intents
        // are passed over and lost while waiting.
        ui.waitUntil(15_000) { i = shadowOf(app as Application).nextStartedActivity; i?.action == Intent.ACTION_VIEW }
        return i!!
    }

    /** Scrolls the billing pane to [text] and taps it. */
    private fun tapOnPane(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        // The pane may reach past the configured screen height, so the node is scrolled into view
        // before the click.
        ui.onAllNodesWithText(text, substring).onFirst().performScrollTo().performClick()
    }

    /** Starts a checkout as the signed-in account, as the plans card does; gives the attempt id. */
    private fun checkout(interval: String, method: String) =
        runBlocking { Billing.checkout(interval, method, 0, true) }.substringAfterLast('/')

    /**
     * The return link for an attempt; the app takes the attempt id from its query.
     */
    private fun returnLink(attempt: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("yatisharanetwork://billing/return?attempt=$attempt&status=pending"))

    /**
     * Delivers the intent through onNewIntent, the path a link takes while the activity is already
     * running.
     */
    private fun newIntent(s: ActivityScenario<MainActivity>, i: Intent) =
        s.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i) }

    @Test fun trialBannerOpensBillingAndDismisses() {
        signIn(account("bea"))
        launch()
        tapText(banner)
        waitForText("Choose a plan")
        waitForText("Trial ends", substring = true)
        tapIcon("Dismiss")
        // No Dismiss icon left means the banner has gone.
        ui.waitUntil(15_000) { ui.onAllNodesWithContentDescription("Dismiss").fetchSemanticsNodes().isEmpty() }
        // Only the subscription card's status still reads the days left.
        assertEquals(1, ui.onAllNodesWithText(banner).fetchSemanticsNodes().size)
    }

    @Test fun plansCheckoutInACustomTabAndTheReturnSyncs() {
        signIn(account("cat"))
        val s = launch()
        tapText(banner)
        waitForText("PayPal renews by reminder", substring = true)
        // The PayPal monthly plan shows as US$5 on the invoice below, so this extra raises it to
        // US$7.
        tapOnPane("+US$2")
        waitForText("Subscribe \u00b7 US$7/month")
        // Another method's plans; the extra picked in US$ is not carried over.
        tapOnPane("WAM (TT$)")
        waitForText("Subscribe \u00b7 TT$35/month")
        // Picking yearly on the WAM method turns the subscribe button into the yearly TT$ price.
        tapOnPane("Yearly TT$350")
        tapOnPane("Subscribe \u00b7 TT$350/year")
        val page = openedPage()
        // The session extra marks a Custom Tab rather than a plain browser view.
        assertTrue(page.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        val url = page.dataString!!
        // The checkout page sits on the gateway host outside the /mobile/ path; its last segment
        // is the attempt id used for the return.
        assertTrue(url, url.startsWith(gateway.apiBase.substringBefore("/mobile/") + "/pay/att_"))
        newIntent(s, returnLink(url.substringAfterLast('/')))
        // The return first shows a checking state, then the synced status of the still unpaid
        // attempt.
        waitForText("Still checking")
        waitForText("Awaiting payment")
        waitForText("TT$350")
    }

    @Test fun invoiceDetailRetryAndCancel() {
        signIn(account("dot"))
        val unpaid = checkout("month", "paypal")
        // One attempt is paid and makes the plan Active; the unpaid PayPal one stays as an open
        // invoice.
        gateway.markPaid(checkout("month", "wam"))
        launch()
        tapIcon("menu")
        tapText("Settings")
        tapText("Billing")
        waitForText("Active")
        tapOnPane("Awaiting payment")
        waitForText("Invoice INV-", substring = true)
        waitForText("PayPal \u00b7 US$5")
        tapOnPane("Retry payment")
        val again = openedPage().dataString!!
        assertTrue(again, again.contains("/pay/att_"))
        // Retrying opens a new attempt rather than the unpaid one.
        assertNotEquals(unpaid, again.substringAfterLast('/'))
        tapIcon("Close invoice")
        tapOnPane("Cancel plan")
        tapText("Yes, cancel", substring = true)
        waitForText("Cancelling", substring = true)
        waitForText("Auto-renew off", substring = true)
    }

    @Test fun billingReturnToAColdStartOpensBillingAndSyncs() {
        signIn(account("eli"))
        val attempt = checkout("month", "paypal")
        gateway.markPaid(attempt)
        // The return link as the launch intent stands for a cold start; the attempt was paid
        // first.
        launch(returnLink(attempt).setClass(app, MainActivity::class.java))
        waitForText("Payment received")
        waitForText("Active")
    }

    @Test fun aBillingOpenIsAppliedOnce() {
        signIn(account("gus"))
        // use closes this first activity when the block ends.
        launch().use { tapText(banner); waitForText("Choose a plan") }
        // Opened again later, the app starts on the feed, not on billing.
        launch()
        waitForIcon("menu")
        assertEquals(0, ui.onAllNodesWithText("Choose a plan").fetchSemanticsNodes().size)
    }

    @Test fun aReturnWithoutAnAttemptIsIgnored() {
        signIn(account("fay"))
        val s = launch()
        waitForText(banner)
        val opens = Billing.openRequest.intValue
        // One link has no attempt and the next only a blank one; neither may count an open, leave
        // a pending return or move off the channel tab.
        newIntent(s, Intent(Intent.ACTION_VIEW, Uri.parse("yatisharanetwork://billing/return?status=paid")))
        newIntent(s, Intent(Intent.ACTION_VIEW, Uri.parse("yatisharanetwork://billing/return?attempt=%20")))
        assertEquals(opens, Billing.openRequest.intValue)
        assertNull(Billing.pendingReturn.value)
        assertEquals("channel", Billing.tab.value)
    }
}
