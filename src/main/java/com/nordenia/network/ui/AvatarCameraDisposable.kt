/*
 * Releases the camera when a Compose disposable effect ends, by unbinding all use cases from the
 * camera provider once its future resolves.
 */
package com.nordenia.network.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture

internal class AvatarCameraDisposable(
    private val scope: DisposableEffectScope,
    private val future: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the provider is ready, and runCatching swallows any failure so
        // dispose does not throw.
        runCatching { future.get().unbindAll() }
    }
}
