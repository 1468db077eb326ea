package com.nordenia.network.data

/** One queued media send and its upload state. */
data class PendingSend(
    val id: String,
    val target: String,
    val kind: String,
    val file: String,
    val mime: String,
    val seconds: Double,
    val replyTo: String?,
    val progress: Float = 0f,
    val failed: Boolean = false,
    val error: String? = null,
)
