/*
 * Uploads a JPEG avatar in three steps: the start call returns a ticket, the file is uploaded
 * against it, and the upload's part count and byte size are committed.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.R2Upload
import java.io.File

internal suspend fun saveAvatarImage(out: File, note: MutableState<String?>) {
    runCatching {
        val ticket = Api.startAvatar("image/jpeg")
        // Upload progress is ignored.
        val result = R2Upload.upload(out, ticket) { p -> }
        Api.commitAvatar(ticket.assetId, ticket.token, result.partCount, result.byteSize)
    }.onFailure { note.value = it.message }
}
