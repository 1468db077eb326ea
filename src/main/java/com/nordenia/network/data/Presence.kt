package com.nordenia.network.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Global "who is online" store.
 */
object Presence {
    /** username (lower-cased) → online. Absent = unknown. */
    val flags = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    /** One-username transition; writes only on a real change. */
    fun note(username: String, on: Boolean) {
        val key = username.lowercase()
        if (key.isBlank()) return
        // An absent key reads null, so a first report always writes; repeated values never
        // re-emit.
        if (flags.value[key] != on) flags.value = flags.value + (key to on)
    }
}
