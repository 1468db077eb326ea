package com.nordenia.network

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.lifecycleScope
import com.nordenia.network.data.AuthStore
import com.nordenia.network.data.Billing
import com.nordenia.network.data.RelationStore
import com.nordenia.network.ui.Brand
import com.nordenia.network.ui.SanityPhoto
import com.nordenia.network.ui.NordeniaTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// MainActivity — thin host: binds the singletons, handles deep links and sets
// the Compose root.
class MainActivity : ComponentActivity() {

    // Screen to show at launch.
    internal var startScreen: Screen? = null

    // Error from the last auth callback, surfaced to the UI; cleared on success.
    internal val authError = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Paint the window behind the (currently transparent) system bars the
        // instant it's created — before Compose or the first frame — so only a
        // hint of the themed background ever shows around the bars.
        Brand.load(this)
        window.setBackgroundDrawable(
            ColorDrawable(Brand.bg.toArgb()),
        )

        super.onCreate(savedInstanceState)
        // Draw edge-to-edge — transparent status/nav bars overlaid on the
        // window background.
        enableEdgeToEdge()
        // Bind app-lifetime singletons once — process-wide, not per (re)composition.
        AuthStore.init(this)
        SanityPhoto.init(this)
        RelationStore.init(this)
        Brand.load(this)
        handle(intent)
        setContent {
            NordeniaTheme {
                MainActivityContent(this)
            }
        }
    }

    /**
     * Deep links sent to an already running activity get the same handling as the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * Only URIs with the yatisharanetwork scheme are used. A billing return takes priority over an
     * auth callback.
     */
    private fun handle(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "yatisharanetwork") return
        val billing = Billing.fromUri(uri)
        if (billing != null) {
            // Publish the returned billing state before requesting the open.
            Billing.pendingReturn.value = billing
            Billing.available.value = true
            Billing.requestOpen()
            return
        }
        // A billing-host URI that Billing.fromUri could not parse is dropped, so it never reaches
        // the auth callback.
        if (uri.host == "billing") return
        // Runs in lifecycleScope, so the callback is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            AuthStore.handleCallback(uri)
                .onFailure { authError.value = it.message }
                .onSuccess { authError.value = null }
        }
    }
}
