package com.nordenia.network.ui

import android.content.Context
import java.io.File

/** Joining of all pieces for the final (finished) file. */
internal fun joinFinishedFile(chunks: List<File>, ctx: Context): File =
    joinMp4(chunks.toList(), File(ctx.cacheDir, "rec-full-${System.currentTimeMillis()}.mp4"))
