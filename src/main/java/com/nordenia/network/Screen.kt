/*
 * Lists each destination the navigation stack can hold. Objects stand for pages without arguments;
 * data classes carry what their page needs, such as a post list with a start index or a thread.
 */
package com.nordenia.network

import com.nordenia.network.data.Api
import com.nordenia.network.data.Post

sealed interface Screen {
    data object Feed : Screen
    data object Menu : Screen
    data class Posts(val posts: List<Post>, val start: Int, val fromClub: Boolean = false) : Screen
    data class ProfileOf(val username: String?) : Screen
    data class People(val tab: String) : Screen
    data class Record(val relatedToPostId: String? = null, val clubId: String? = null) : Screen
    data object Clubs : Screen
    data class Club(val id: String, val settings: Boolean = false) : Screen
    data object Dms : Screen
    data class DmThread(val thread: Api.SanityThread, val replyTo: String? = null) : Screen
}
