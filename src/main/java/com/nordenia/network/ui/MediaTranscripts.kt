package com.nordenia.network.ui

import androidx.compose.runtime.mutableStateMapOf
import com.nordenia.network.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared, app-wide transcript cache keyed by media id.
 */
object MediaTranscripts {
    val text = mutableStateMapOf<String, String>()
    val busy = mutableStateMapOf<String, Boolean>()

    fun reset() {
        text.clear()
        busy.clear()
    }

    /**
     * Main dispatcher keeps state map writes on the UI thread; SupervisorJob stops one failing job
     * from cancelling others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Label to show under a clip: saved transcript first, then any live status. */
    fun shown(id: String, server: String?): String? =
        text[id] ?: server?.takeIf { it.isNotBlank() } ?: if (busy[id] == true) "Transcribing..." else null

    /**
     * Fire-and-show transcription: [ask] returns "ready" (instant) or a status
     * string, then [fetch] is polled up to 45 times, 4 s apart; the result lands in [text].
     */
    fun request(id: String, ask: suspend () -> String, fetch: suspend () -> Pair<String?, String?>) {
        // One job per id; busy clears in finally, so a failed or timed-out run can be requested
        // again.
        if (busy[id] == true) return
        busy[id] = true
        scope.launch {
            try {
                val queued = runCatching { ask() }.getOrElse {
                    text[id] = "Couldn't transcribe this one."
                    return@launch
                }
                for (i in 0 until 45) {
                    // With a "ready" answer the first poll runs at once; otherwise every poll
                    // waits 4 s, so 45 polls span up to 180 s.
                    if (i > 0 || queued != "ready") delay(4000)
                    // A throwing fetch counts as no result, and polling continues.
                    val (status, transcript) = runCatching { fetch() }.getOrNull() ?: (null to null)
                    if (!transcript.isNullOrBlank()) {
                        text[id] = transcript
                        return@launch
                    }
                    if (status == "ready") {
                        text[id] = "No speech found."
                        return@launch
                    }
                    if (status == "failed") {
                        text[id] = "Couldn't transcribe this one."
                        return@launch
                    }
                }
            } finally { busy[id] = false }
        }
    }

    /** Loads a post's saved transcript from the server. */
    fun readPost(id: String, postId: String) {
        if (busy[id] == true) return
        busy[id] = true
        scope.launch {
            try {
                // A failed load shows the failure message rather than that there is no transcript.
                text[id] = runCatching { Api.transcript(postId).text }.fold({ if (it.isBlank()) "No transcript for this video yet." else it }, { "Couldn't transcribe this one." })
            } finally { busy[id] = false }
        }
    }
}
