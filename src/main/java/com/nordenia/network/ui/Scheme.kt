package com.nordenia.network.ui

/**
 * A colour scheme: its id and the accent colour values for light and dark appearance.
 */
data class Scheme(val id: String, val accent: Long, val accentDark: Long)

/**
 * The colour schemes in cycling order. Index 6, "gold", is the default and the fallback.
 */
val SCHEMES = listOf(
    Scheme("blue", 0xFF0D74CE, 0xFF70B8FF),
    Scheme("violet", 0xFF6550B9, 0xFFBAA7FF),
    Scheme("crimson", 0xFFCB1D63, 0xFFFF92AD),
    Scheme("orange", 0xFFCC4E00, 0xFFFFA057),
    Scheme("grass", 0xFF2A7E3B, 0xFF71D083),
    Scheme("teal", 0xFF008573, 0xFF0BD8B6),
    Scheme("gold", 0xFF71624B, 0xFFCBB99F),
)
