package com.nordenia.network.ui

import androidx.compose.runtime.DisposableEffectResult

// On disposal, hides the pull-to-reload mark.
class HidePullMarkOnDispose : DisposableEffectResult {
    override fun dispose() {
        // Without this, leaving composition while the mark is shown would keep it visible.
        PullMark.visible = false
    }
}
