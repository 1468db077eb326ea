/*
 * Joins the club and opens it only on success; on failure, the message goes to error and nothing
 * opens.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

suspend fun joinClubAndOpen(
    club: Api.Club,
    onOpen: (String, Boolean) -> Unit,
    error: MutableState<String?>,
) {
    val result = runCatching { Api.joinClub(club.id) }
    if (result.isSuccess) onOpen(club.id, false)
    result.exceptionOrNull()?.let { setError(error, it.message) }
}
