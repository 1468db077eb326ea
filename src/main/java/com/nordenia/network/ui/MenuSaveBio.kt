/*
 * Sends the current bio text and reports the outcome in note, showing "Saved" on success or the
 * error message otherwise.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

internal suspend fun saveBio(bio: MutableState<String>, note: MutableState<String?>) {
    runCatching { Api.updateBio(bio.value) }
        .onSuccess { note.value = "Saved" }
        .onFailure { note.value = it.message }
}
