package com.nordenia.network.data

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Uploads a big file straight to R2 storage as a multipart upload: the ingest endpoint starts the upload,
// signs a URL for each part and finally assembles the parts.
object R2Upload {
    data class Result(val partCount: Int, val byteSize: Long)

    // Every ingest step is a small JSON call. Errors come back as {"error":"…"}; surface that text.
    internal fun op(url: String, body: JSONObject): JSONObject {
        Api.http.newCall(
            Request.Builder().url(url).post(body.toString().toRequestBody(Api.json)).build()
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A body that isn't JSON falls back to the status code message.
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw IllegalStateException(if (!msg.isNullOrBlank()) msg else "Upload failed (${resp.code})")
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    suspend fun upload(file: File, t: UploadTicket, onProgress: (Float) -> Unit): Result = withContext(Dispatchers.IO) {
        val byteSize = file.length()
        val begin = op(
            t.ingestUrl, JSONObject().put("op", "begin").put("token", t.token)
                .put("byteSize", byteSize).put("modifiedAt", 0)
        )
        val uploadId = begin.getString("uploadId")
        // A part size of zero or less falls back to 8 MiB.
        val partSize = begin.optLong("partSize", t.partSize).let { if (it > 0) it else 8L * 1024 * 1024 }
        // Round up so a short last part still counts, e.g. 20 MiB with 8 MiB parts gives 3 parts.
        val totalParts = ((byteSize + partSize - 1) / partSize).toInt()
        // Parallel part uploads: whatever the server asks for, stay between 1 and 6 at a time.
        val concurrency = begin.optInt("concurrency", 4).coerceIn(1, 6)

        val etags = arrayOfNulls<String>(totalParts)
        begin.optJSONArray("stored")?.let { stored ->
            for (i in 0 until stored.length()) {
                val row = stored.getJSONArray(i)
                // Each stored row has the 1-based part number at position 0 and the ETag at
                // position 2; numbers outside this file's part range are ignored.
                val idx = row.getInt(0) - 1
                if (idx in etags.indices) etags[idx] = row.getString(2)
            }
        }

        // Parts the server already has count as sent.
        var sent = etags.count { it != null } * partSize

        val gate = Semaphore(concurrency)
        var idx = 0
        while (idx < totalParts) {
            val remaining = totalParts - idx
            // URLs are signed at most 32 at a time; urls[k] belongs to part idx + k.
            val n = if (remaining < 32) remaining else 32
            val sign = op(
                t.ingestUrl, JSONObject().put("op", "signParts").put("token", t.token)
                    .put("uploadId", uploadId).put("start", idx).put("count", n)
            )
            val urls = sign.getJSONArray("urls")
            coroutineScope {
                val jobs = (0 until n).map { k ->
                    val i = idx + k
                    async {
                        // A stored part returns before taking a permit, so it never holds one of
                        // the parallel slots.
                        if (etags[i] != null) return@async   // already stored by a resumed run
                        gate.withPermit {
                            val offset = i * partSize
                            // Only the last part can be shorter; in the 20 MiB example, part 3
                            // starts at 16 MiB and is 4 MiB long.
                            val length = minOf(partSize, byteSize - offset).toInt()
                            // Read just this part's bytes from disk.
                            val slice = ByteArray(length)
                            // Each part opens its own reader, so parallel seeks never share one
                            // file position.
                            RandomAccessFile(file, "r").use { raf ->
                                raf.seek(offset)
                                raf.readFully(slice)
                            }
                            Api.http.newCall(
                                Request.Builder().url(urls.getString(k))
                                    .put(slice.toRequestBody(null)).build()
                            ).execute().use { r ->
                                if (!r.isSuccessful) throw IllegalStateException("Upload stopped (${r.code})")
                                etags[i] = r.header("ETag") ?: ""
                            }
                            // All parts share one progress counter; update it under one lock.
                            synchronized(R2Upload) {
                                sent += length
                                onProgress(sent.toFloat() / byteSize)
                            }
                        }
                    }
                }
                // The next batch starts only after this one finishes; one failing part cancels the
                // rest of its batch.
                jobs.awaitAll()
            }
            idx += n
        }

        val parts = JSONArray()
        etags.forEachIndexed { i, e -> parts.put(JSONObject().put("partNumber", i + 1).put("etag", e)) }
        // Hand the server each part's ETag so it can assemble the file.
        op(t.ingestUrl, JSONObject().put("op", "complete").put("token", t.token)
            .put("uploadId", uploadId).put("parts", parts))
        Result(totalParts, byteSize)
    }
}
