/*
 * Disposable result whose dispose does nothing, for effects without cleanup.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable. */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
