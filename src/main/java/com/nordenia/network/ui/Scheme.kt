package com.nordenia.network.ui

/**
 * A colour scheme: its id and the accent colour values for light and dark appearance.
 */
data class Scheme(val id: String, val accent: Long, val accentDark: Long)
