package com.nordenia.network.ui

import android.content.Context
import java.io.File

/** Off-thread joining of all pieces into a single playable file. */
internal fun joinPieceFile(chunks: List<File>, ctx: Context): File =
    joinMp4(chunks.toList(), File(ctx.cacheDir, "rec-full-${System.currentTimeMillis()}.mp4"))
