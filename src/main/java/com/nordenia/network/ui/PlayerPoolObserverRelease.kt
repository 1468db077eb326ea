/*
 * On disposal, it stops watching the owner's lifecycle by removing the observer, then pauses every
 * pooled player without releasing them.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PlayerPoolObserverRelease(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val pool: PlayerPool,
) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        pool.pauseAll()
  }
}
