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
