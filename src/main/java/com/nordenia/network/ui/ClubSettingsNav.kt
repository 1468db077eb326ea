package com.nordenia.network.ui

// Holds the close action for the club settings screen.
object ClubSettingsNav {
    /**
     * Null until something assigns it, so callers must check before invoking.
     */
    var close: (() -> Unit)? = null
}
