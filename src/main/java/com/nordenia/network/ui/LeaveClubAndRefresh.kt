package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api

/**
 * Updates the local list instead of refetching; a null list stays null.
 */
internal suspend fun leaveClubAndRefresh(
    club: Api.Club,
    tab: MutableState<String>,
    clubs: MutableState<List<Api.Club>?>,
    error: MutableState<String?>,
) {
    // On failure the list is left unchanged and error gets the exception message, which may be
    // null.
    runCatching { Api.leaveClub(club.id) }
        .onSuccess {
            // On the "yours" tab the club disappears; elsewhere it stays but is marked as no longer joined.
            if (tab.value == "yours") clubs.value = clubs.value?.filter { it.id != club.id }
            else clubs.value = clubs.value?.map { if (it.id == club.id) it.copy(member = false) else it }
        }
        .onFailure { error.value = it.message }
}
