package com.nordenia.network.ui

import androidx.compose.runtime.MutableState

import com.nordenia.network.data.Api
import com.nordenia.network.data.Post
import com.nordenia.network.data.Transcript

import kotlinx.coroutines.delay

/** Fetches the transcript and keeps the spinner up for another 600 ms before showing it. */
internal suspend fun transcribePost(transcribing: MutableState<Boolean>, post: Post, transcript: MutableState<Transcript?>, asked: MutableState<Boolean>) {
    transcribing.value = true
    // A failed fetch yields null, so the transcript clears but asked still becomes true.
    val loaded = runCatching { Api.transcript(post.id) }.getOrNull()
    // The 600 ms delay applies on failure too.
    delay(600); transcript.value = loaded; transcribing.value = false; asked.value = true
}
