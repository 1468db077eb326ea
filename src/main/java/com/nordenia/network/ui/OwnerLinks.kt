package com.nordenia.network.ui

import androidx.compose.runtime.mutableStateMapOf

/**
 * Cached owner lookups, plus the ids already asked for.
 */
object OwnerLinks {
    val map = mutableStateMapOf<String, String>()
    /**
     * A plain set, unlike map, so adding ids triggers no recomposition.
     */
    val asked = mutableSetOf<String>()
}
