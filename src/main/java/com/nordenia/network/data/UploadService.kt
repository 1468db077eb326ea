/*
 * Runs queued video uploads as coroutines inside a foreground service, one per item id carried by
 * a start intent. onStartCommand records the id in the shared running set, so a given id runs at
 * most once at a time, and launches run on an IO scope. When run ends, stopIfIdle runs on the main
 * thread. run reads the item from Uploads, uploads the file unless a post id already exists, then
 * polls the server status and calls finish, which removes the item and its files. Upload progress
 * goes both into the Uploads item and into the notification through goForeground.
 */
package com.nordenia.network.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.nordenia.network.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that runs queued video uploads.
 *
 * Each start carries the id of a [PendingUpload] in [Uploads]. Once the
 * runner finishes (success or fail) for the last in-flight item, the
 * service stops itself.
 */
class UploadService : Service() {

    /**
     * SupervisorJob keeps one failing upload from cancelling the others; onDestroy cancels them
     * all at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds ids currently in flight; it is read and written from IO coroutines and the main
     * thread, so every access synchronizes on the set itself.
     */
    private val running = mutableSetOf<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start, before any return, so each start posts the foreground notification;
        // progress 0 shows an indeterminate bar.
        goForeground(progress = 0f)

        val id = intent?.getStringExtra("id")
        if (id != null) {
            // add returns false for an id already in flight, so a repeated start launches nothing
            // and falls through to stopIfIdle, which does nothing while that upload runs.
            val added = synchronized(running) { running.add(id) }
            if (added) {
                scope.launch {
                    try { run(id) } finally {
                        synchronized(running) { running.remove(id) }
                        withContext(Dispatchers.Main) { stopIfIdle() }
                    }
                }
                return START_NOT_STICKY
            }
        }
        // Nothing new to run: stop if no other upload is in flight.
        stopIfIdle()
        return START_NOT_STICKY
    }

    private suspend fun run(id: String) {
        // An id no longer in Uploads ends the run quietly; the caller's finally still removes it
        // and may stop the service.
        val item = Uploads.items.value.firstOrNull { it.id == id } ?: return
        val file = File(item.file)

        try {
            // Step 1: get an upload ticket (skipped when the item already
            // has a post id).
            var postId = item.postId

            if (postId == null) {
                val ticket = Api.startUpload(item.durationSec, item.relatedToPostId)

                // Step 2: upload the file, reporting progress.
                val result = R2Upload.upload(file, ticket) { pct ->
                    Uploads.update(id) { it.copy(progress = pct) }
                    goForeground(pct)
                }

                Api.markUploaded(ticket, result, item.durationSec)
                postId = ticket.postId

                val clubId = item.clubId
                if (clubId != null) {
                    // A failed club attach is ignored, so the upload still counts as done.
                    runCatching { Api.attachClubPost(clubId, postId) }
                }

                // Record the link to the related post locally.
                RelationStore.init(this)
                item.relatedToPostId?.let { RelationStore.bind(postId, it) }
            }

            // Step 3: poll status until hasPoster flips or timeout.
            Uploads.update(id) { it.copy(stage = PendingUpload.Stage.Processing, progress = 1f, postId = postId) }
            // 60 attempts with a 3000 ms delay gives roughly three minutes of polling.
            for (attempt in 0 until 60) {
                // A failed status call counts as a not-ready attempt instead of failing the
                // upload.
                val status = runCatching { Api.status(postId) }.getOrNull()
                if (status != null && status.optBoolean("hasPoster")) {
                    finish(id, file)
                    return
                }
                delay(3000)
            }

            // Timed out: clean up all the same.
            finish(id, file)
        } catch (e: CancellationException) {
            // Rethrown so cancellation from onDestroy propagates instead of marking the item
            // Failed.
            throw e
        } catch (e: Exception) {
            // Any other error marks the item Failed and resets progress, leaving its files on
            // disk.
            Uploads.update(id) { it.copy(stage = PendingUpload.Stage.Failed, progress = 0f) }
        }
    }

    private fun finish(id: String, file: File) {
        // Skip unless the item is still processing.
        if (Uploads.items.value.none { it.id == id && it.stage == PendingUpload.Stage.Processing }) return
        Uploads.remove(id)
        file.delete()
        // Deletes the poster next to the video, e.g. /x/clip.mp4 gives /x/clip.jpg.
        File(file.path.removeSuffix(".mp4") + ".jpg").delete()
        Uploads.finished.update { it + 1 }
    }

    fun stopIfIdle() {
        val isIdle = synchronized(running) { running.isEmpty() }
        if (isIdle) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun goForeground(progress: Float) {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Uploads", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_sanity_logo_cloud)
            .setContentTitle("Posting video")
            .setProgress(100, (100 * progress).toInt(), progress <= 0f)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
        ServiceCompat.startForeground(
            this,
            7,
            notif,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
        )
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL = "uploads"
    }
}
