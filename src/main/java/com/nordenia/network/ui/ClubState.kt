package com.nordenia.network.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.nordenia.network.data.Api
import com.nordenia.network.data.ClubBannerStore
import com.nordenia.network.data.Post
import com.nordenia.network.data.R2Upload
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads and writes of the clubs screens' state holders.
internal fun clubTitleValue(s: MutableState<String>) = s.value
internal fun setClubTitle(s: MutableState<String>, v: String) { s.value = v }
internal fun clubAboutValue(s: MutableState<String>) = s.value
internal fun setClubAbout(s: MutableState<String>, v: String) { s.value = v }
internal fun clubBannerBusy(s: MutableState<Boolean>) = s.value
internal fun clubBannerTick(s: MutableIntState) = s.intValue
internal fun setClubBannerTick(s: MutableIntState, v: Int) { s.intValue = v }
internal fun setClubEditing(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setClubError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun titleValue(s: MutableState<String>) = s.value
internal fun aboutValue(s: MutableState<String>) = s.value
internal fun pickedFile(s: MutableState<File?>) = s.value
internal fun setPickedFile(s: MutableState<File?>, v: File?) { s.value = v }
internal fun setBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setBannerBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun selectedTab(s: MutableState<String>) = s.value
internal fun setTab(s: MutableState<String>, v: String) { s.value = v }
internal fun setCreating(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Loads the club, then its posts and voice clips. Only members can list the items, so for others
 * the items stay as they are. The drafts of the title and description start from the saved ones.
 */
internal suspend fun loadClub(
    id: String,
    club: MutableState<Api.Club?>,
    title: MutableState<String>,
    about: MutableState<String>,
    posts: MutableState<List<Post>>,
    voices: MutableState<List<Api.ClubVoice>>,
    itemsReady: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    runCatching {
        val c = Api.club(id)
        club.value = c
        title.value = c.title
        about.value = c.description
        if (c.member) {
            val (p, v) = Api.clubItems(id)
            posts.value = p
            voices.value = v
            itemsReady.value = true
        }
    }.onFailure { error.value = it.message }
}

/** Joins the club, leaves the info view and loads the club as a member. */
internal suspend fun joinClub(
    id: String,
    editing: MutableState<Boolean>,
    club: MutableState<Api.Club?>,
    title: MutableState<String>,
    about: MutableState<String>,
    posts: MutableState<List<Post>>,
    voices: MutableState<List<Api.ClubVoice>>,
    itemsReady: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    runCatching { Api.joinClub(id) }
        .onSuccess {
            setClubEditing(editing, false)
            loadClub(id, club, title, about, posts, voices, itemsReady, error)
        }
        .onFailure { setError(error, it.message) }
}

/** Copies a picked image into the cache as [name]; null when it can't be read. */
internal suspend fun copyPicked(context: Context, uri: Uri, name: String): File? = withContext(Dispatchers.IO) {
    runCatching {
        val out = File(context.cacheDir, name)
        val input = context.contentResolver.openInputStream(uri) ?: return@runCatching null
        input.use { src -> out.outputStream().use { src.copyTo(it) } }
        out
    }.getOrNull()
}

/** Uploads [file] as the club's banner; a banner reset earlier shows again once this succeeds. */
internal suspend fun uploadBanner(id: String, file: File) {
    val ticket = Api.startClubBanner(id)
    // Upload progress is ignored.
    val result = R2Upload.upload(file, ticket) { p -> }
    Api.commitClubBanner(id, ticket, result.partCount, result.byteSize)
    ClubBannerStore.unhide(id)
}

/** Brings the list back within its rows when their count drops below the first visible one. */
internal suspend fun LazyListState.clampScroll(rows: Int) {
    if (rows > 0 && firstVisibleItemIndex >= rows) scrollToItem(rows - 1)
}
