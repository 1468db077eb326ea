/*
 * Compose disposal hook that releases whichever recorder the shared state holds when the effect is
 * disposed.
 */
package com.nordenia.network.ui

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** Releases the recorder when the effect is disposed. */
class MicRecorderDisposer(private val scope: DisposableEffectScope, private val mic: MutableState<MediaRecorder?>) : DisposableEffectResult {
    override fun dispose() {
        // A null recorder is skipped and any release exception is swallowed.
        runCatching { (mic.value)?.release() }
    }
}
