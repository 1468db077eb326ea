/*
 * Bundles the post and asset ids, ingest URL, token and partSize for an upload.
 */
package com.nordenia.network.data

data class UploadTicket(
    val postId: String,
    val assetId: String,
    val ingestUrl: String,
    val token: String,
    val partSize: Long,
)
