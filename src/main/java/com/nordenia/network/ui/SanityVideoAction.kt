/*
 * Copies a message's video from its url into the app cache on an IO thread, then passes the file
 * and duration to Uploads.enqueue, or sets an error text if the copy fails.
 */
package com.nordenia.network.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.nordenia.network.data.Api
import com.nordenia.network.data.Uploads

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SanityVideoAction(
    private val message: Api.SanityMessage,
    private val scope: CoroutineScope,
    private val context: Context,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    
    override fun invoke() {
        // A message without a url does nothing, and no coroutine is started.
        val url = message.url ?: return
        scope.launch {
            // The name depends only on the message id, so repeating the action for one message
            // rewrites the same cache file.
            val file = File(context.cacheDir, "sanity-post-" + message.id + ".mp4")
            // Download the video into the cache before queueing it for upload
            val ok = withContext(Dispatchers.IO) {
                // Any exception from opening or copying turns into ok = false; use closes both
                // streams either way.
                runCatching {
                    URL(url).openStream().use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                }.isSuccess
            }
            if (ok) {
                Uploads.enqueue(context, file, message.durationSec)
            } else {
                errorState.value = "Couldn't use that video."
            }
        }
    }
}
