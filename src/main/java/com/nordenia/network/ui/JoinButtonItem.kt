/*
 * Renders a join button inside a lazy list. A click launches joinClub in the supplied coroutine
 * scope and passes it the club id and every MutableState the screen shares. This class only holds
 * these state references and writes none of them itself.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.nordenia.network.data.Api
import com.nordenia.network.data.Post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinButtonItem(
    private val scope: CoroutineScope,
    private val id: String,
    private val editing: MutableState<Boolean>,
    private val club: MutableState<Api.Club?>,
    private val title: MutableState<String>,
    private val about: MutableState<String>,
    private val posts: MutableState<List<Post>>,
    private val voices: MutableState<List<Api.ClubVoice>>,
    private val itemsReady: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The lambda is remembered with scope and id as its keys. Each click starts its own
        // coroutine, and onClick returns at once without waiting for joinClub to finish.
        JoinButton(onClick = remember(scope, id) {
            { scope.launch { joinClub(id = id, editing = editing, club = club, title = title, about = about, posts = posts, voices = voices, itemsReady = itemsReady, error = error) } }
        })
    }
}
