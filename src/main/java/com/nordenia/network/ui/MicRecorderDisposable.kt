/*
 * Disposal result that releases the MediaRecorder held in mic when the effect leaves.
 */
package com.nordenia.network.ui

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class MicRecorderDisposable(
    private val scope: DisposableEffectScope,
    private val mic: MutableState<MediaRecorder?>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // A null recorder is skipped, and any exception thrown by release is swallowed.
        runCatching { mic.value?.release() }
    }
}
