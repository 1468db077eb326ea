package com.nordenia.network

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import com.nordenia.network.data.Updater
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 49: the app's own update — the check on resume, the pill and card, download, verify, install. */
class UpdateTest : AppTest() {
    /** The next activity the app started with [action]. */
    private fun started(action: String): Intent {
        var i: Intent? = null
        ui.waitUntil(15_000) { i = shadowOf(app as Application).nextStartedActivity; i?.action == action }
        return i!!
    }

    /** Withdraws the test's release, so no later test sees an update (it hides the trial banner). */
    @After fun withdraw() = gateway.publishRelease(1, "0.0.1", "", ByteArray(1))

    @Test fun updateDownloadsVerifiesAndInstalls() {
        signIn(account("dan"))
        gateway.publishRelease(45, "0.6.38", "Faster feed", ByteArray(300_000) { (it % 251).toByte() })
        launch()
        waitForText("Sanity 0.6.38 is ready")
        waitForText("Faster feed")
        tapText("Update")
        // Installing unknown apps is not allowed yet: the settings page asks for it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tapText("Allow & install")
        val install = started(Intent.ACTION_VIEW)
        assertEquals("content://com.nordenia.network.updates/updates/45.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(1f, Updater.progress.floatValue)
        waitForText("Install")
    }

    @Test fun aPackageThatFailsVerificationEndsFailed() {
        signIn(account("eve"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        gateway.publishRelease(46, "0.6.39", "Broken", ByteArray(1000), "00".repeat(32))
        launch()
        waitForText("Sanity 0.6.39 is ready")
        tapText("Update")
        waitForText("The download doesn't match the release. Try again.")
        waitForText("Retry update")
        assertEquals(Updater.Phase.Failed, Updater.phase.value)
        assertFalse(File(app.filesDir, "updates/46.apk").exists())
    }

    @Test fun aResumeChecksAgainAndNoNewerReleaseShowsNothing() {
        signIn(account("fil"))
        gateway.publishRelease(47, "0.6.40", "Soon", ByteArray(10))
        val s = launch()
        waitForText("Sanity 0.6.40 is ready")
        // The same version as this build is not newer.
        gateway.publishRelease(BuildConfig.VERSION_CODE, "0.6.37", "This build", ByteArray(10))
        s.moveToState(Lifecycle.State.STARTED)
        s.moveToState(Lifecycle.State.RESUMED)
        gone("Sanity 0.6.40 is ready")
        gone("Update")
        // The trial banner, hidden while an update is offered, is back.
        waitForText("Free trial \u00b7 14 days left")
    }
}
