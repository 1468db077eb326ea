/*
 * On disposal, it releases the whole player pool through its release call.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.DisposableEffectResult

class PlayerPoolRelease(
    private val pool: PlayerPool,
) : DisposableEffectResult {

    override fun dispose() {
        pool.release()
  }
}
