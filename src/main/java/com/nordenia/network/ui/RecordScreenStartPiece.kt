/*
 * Joins the recorded pieces on the IO dispatcher and publishes the result as the current file,
 * then clears the piece list and unpauses.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Join the current pieces and (re)open them as one continuous file. */
internal suspend fun startPieceJoin(chunks: MutableList<File>, ctx: Context, message: MutableState<String?>, paused: MutableState<Boolean>, file: MutableState<File?>) {
    // If joining fails, a message is set and the last piece is used instead, or null if there are
    // no pieces.
    val result = runCatching { withContext(Dispatchers.IO) { joinPieceFile(chunks, ctx) } }.getOrElse { message.value = "Couldn't join the camera switch."; chunks.lastOrNull() }
    chunks.clear(); paused.value = false; file.value = result
}
