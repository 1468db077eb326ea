/*
 * Copies the picked image to a temporary file, uploads it as the club's banner, and on success
 * reloads the club into the given states; any failure only sets error.
 */
package com.nordenia.network.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.Post

suspend fun uploadPickedBanner(
    context: Context,
    uri: Uri,
    id: String,
    error: MutableState<String?>,
    club: MutableState<Api.Club?>,
    title: MutableState<String>,
    about: MutableState<String>,
    posts: MutableState<List<Post>>,
    voices: MutableState<List<Api.ClubVoice>>,
    itemsReady: MutableState<Boolean>,
    bannerBusy: MutableState<Boolean>,
) {
    val file = copyPicked(context, uri, "club-banner.jpg")
    val result = runCatching {
        // A null copy throws inside runCatching, so an unreadable image takes the same error path
        // as a failed upload.
        file ?: error("Couldn't read that image.")
        uploadBanner(id, file)
    }
    // The copy is deleted before the result is checked, so it is removed on both paths.
    file?.delete()
    if (result.isFailure) {
        setError(error, result.exceptionOrNull()?.message)
    } else {
        loadClub(id, club, title, about, posts, voices, itemsReady, error)
    }
    // bannerBusy is cleared last, after any reload has finished.
    setBannerBusy(bannerBusy, false)
}
