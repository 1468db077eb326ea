/*
 * Releases the recorder held in shared state when the owning disposable effect leaves composition.
 */
package com.nordenia.network.ui

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class MicDisposable(
    private val scope: DisposableEffectScope,
    private val mic: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Errors from release are swallowed so disposal cannot throw, and a null state skips the
        // call.
        runCatching { mic.value?.release() }
    }
}
