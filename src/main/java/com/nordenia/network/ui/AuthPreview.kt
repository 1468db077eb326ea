package com.nordenia.network.ui

/**
 * Preview overrides for the auth flow.
 */
object AuthPreview {
    /** Hour of day to preview, or null. */
    var hour: Int? = null

    /** Auth stage to preview, or null. */
    var stage: String? = null
}
