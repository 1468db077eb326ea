/*
 * Creates a club from the title and about text, uploads any picked banner to the new id, then
 * opens the club; if creation fails, it records the error and opens nothing.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import java.io.File

suspend fun createClubFromPicked(
    title: MutableState<String>,
    about: MutableState<String>,
    onOpen: (String, Boolean) -> Unit,
    picked: MutableState<File?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val created = runCatching { Api.createClub(titleValue(title), aboutValue(about)) }
    if (created.isSuccess) {
        val id = created.getOrThrow()
        val file = pickedFile(picked)
        if (file != null) {
            // A failed banner upload only records its message, and the club still opens because it
            // already exists.
            val uploaded = runCatching { uploadBanner(id, file) }
            uploaded.exceptionOrNull()?.let { setError(error, it.message) }
            // The temporary file is deleted whether or not the upload worked.
            file.delete()
        }
        setPickedFile(picked, null)
        setBusy(busy, false)
        onOpen(id, false)
    } else {
        setError(error, created.exceptionOrNull()?.message)
        setBusy(busy, false)
    }
}
