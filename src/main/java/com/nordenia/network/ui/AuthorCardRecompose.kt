package com.nordenia.network.ui

import androidx.compose.runtime.Composer
import com.nordenia.network.data.Author

// Recompose callback: re-runs the composable with the arguments it captured.
class AuthorCardRecompose(
    val avatarUrl: String?,
    val name: String,
    val caption: String?,
    val relationCount: Int,
    val link: String,
    val handle: String?,
    val author: Author,
    val online: Boolean,
    val me: Author,
    val mine: Boolean,
    val onProfile: (String) -> Unit,
    val onRelate: () -> Unit,
    val onLink: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer?, Int?, Any> {
    override fun invoke(composer: Composer?, force: Int?): Any {
        // Argument order must match recomposeAuthorCard's parameters exactly; only composer and
        // force change between calls, the sixteen captured values never do.
        return recomposeAuthorCard(avatarUrl,name,caption,relationCount,link,handle,author,online,me,mine,onProfile,onRelate,onLink,changed,changed1,defaults,composer, force, )
    }
}
