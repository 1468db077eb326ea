/*
 * Saves the edited title and description through Api.updateClub. On success it leaves edit mode
 * and reloads the club into the shared states; on failure it stores the message in the error
 * state.
 */
package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.Post

internal class ClubSaveAction(
    private val id: String,
    private val titleState: MutableState<String>,
    private val aboutState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
    private val clubState: MutableState<Api.Club?>,
    private val postsState: MutableState<List<Post>>,
    private val voicesState: MutableState<List<Api.ClubVoice>>,
    private val itemsReadyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        // runCatching turns any thrown exception into error, so a failed update never leaves edit
        // mode or reloads.
        val error = runCatching {
                Api.updateClub(id, clubTitleValue(titleState), clubAboutValue(aboutState))
            }
                .exceptionOrNull()
        if (error == null) {
            setClubEditing(editingState, false)
            loadClub(id, clubState, titleState, aboutState, postsState, voicesState, itemsReadyState, errorState)
        }
        if (error != null) {
            setClubError(errorState, error.message)
        }
    }
}
