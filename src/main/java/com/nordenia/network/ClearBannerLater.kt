package com.nordenia.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun ClearBannerLater(banner: MutableState<String?>) {
    // Each new banner value cancels the running timer and restarts the 4-second clock.
    LaunchedEffect(banner.value) {
        if (banner.value != null) { kotlinx.coroutines.delay(4000); banner.value = null }
    }
}

// The status pill's title clears after the same 4 seconds; the result is the next title. A new
// title cancels the wait and starts it again.
internal suspend fun expireTitle(title: String?): String? {
    if (title != null) kotlinx.coroutines.delay(4000)
    return null
}
