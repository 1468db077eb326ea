package com.nordenia.network.data

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The post upload queue. A shot lives here from the moment it is enqueued
 * until it is removed; the upload itself is run by a foreground service
 * (UploadService).
 */
object Uploads {
    val items = MutableStateFlow<List<PendingUpload>>(emptyList())

    val finished = MutableStateFlow(0)

    /** Move the recording into the queue dir and start uploading. */
    fun enqueue(ctx: Context, recording: File, durationSec: Double, relatedToPostId: String? = null, clubId: String? = null) {
        // The id is the file stem for both the .mp4 and the .jpg, and it is what the service
        // receives to find the item.
        val id = "up" + System.currentTimeMillis()
        val dir = File(ctx.filesDir, "uploads").apply { mkdirs() }
        val video = File(dir, "$id.mp4")
        // If the rename fails, for example across filesystems, the recording is copied and the
        // source deleted, so it ends up only in the queue dir.
        if (!recording.renameTo(video)) {              // same filesystem → zero-copy
            recording.copyTo(video, overwrite = true)
            recording.delete()
        }
        val thumb = File(dir, "$id.jpg")
        // A failed thumbnail leaves thumbPath null, and the upload is still queued.
        val thumbPath = if (saveThumb(video, thumb)) thumb.path else null
        items.update {
            // New items go to the front, so the list stays newest first.
            listOf(PendingUpload(id, video.path, thumbPath, durationSec, relatedToPostId = relatedToPostId, clubId = clubId)) + it
        }
        start(ctx, id)
    }

    /** Restart a failed upload from scratch via the same foreground service. */
    fun retry(ctx: Context, id: String) {
        update(id) { it.copy(stage = PendingUpload.Stage.Uploading, progress = 0f) }
        start(ctx, id)
    }

    /** Preview/demo seed (not persisted): a single live upload using the newest thumbnail. */
    fun demo(ctx: Context) {
        val dir = File(ctx.filesDir, "uploads").apply { mkdirs() }
        val thumb = dir.listFiles { f -> f.name.endsWith(".jpg") }
            ?.maxByOrNull { f -> f.lastModified() }
        items.value = listOf(
            PendingUpload("demo", "", thumb?.path, 12.0, PendingUpload.Stage.Uploading, 0.45f),
        )
    }

    internal fun update(id: String, f: (PendingUpload) -> PendingUpload) = items.update {
        it.map { u -> if (u.id == id) f(u) else u }
    }

    internal fun remove(id: String) = items.update { it.filterNot { u -> u.id == id } }

    private fun start(ctx: Context, id: String) {
        ctx.startForegroundService(
            Intent(ctx, UploadService::class.java).putExtra("id", id),
        )
    }

    /**
     * Any exception yields false, and the retriever is released either way.
     */
    private fun saveThumb(video: File, out: File): Boolean = runCatching {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(video.path)
            val frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return@runCatching false
            val maxSide = 540
            // Fit the longer side to 540 without upscaling: 1080x1920 gives scale 0.28125, so the
            // thumbnail is 303x540.
            val scale = maxSide.toFloat() / maxOf(frame.width, frame.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true,
                )
            } else frame
            out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            true
        } finally {
            mmr.release()
        }
    }.getOrDefault(false)
}
