/*
 * Keeps an observable queue of media sends, either DM media or club voice notes, and uploads and
 * commits each one on its own IO coroutine. Both send functions add a PendingSend through enqueue,
 * which also starts run. run writes upload progress into items, then commits through Api. On
 * success it deletes the local file and drops the entry. On failure it marks the entry failed so
 * retry or dismiss can act on it.
 */
package com.nordenia.network.data

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Queues media sends and runs their upload and commit in the background. */
object MediaSends {
    /**
     * An entry stays here until it succeeds or is dismissed. A failed entry stays with failed set
     * to true and the error message.
     */
    val items = MutableStateFlow<List<PendingSend>>(emptyList())
    /**
     * Goes up by one for each successful send, so observers can react to completions.
     */
    val finished = MutableStateFlow(0)

    /**
     * Maps a DM target to the post id from its last committed send. Club sends never write here.
     */
    private val conversations = ConcurrentHashMap<String, String>()

    /**
     * SupervisorJob keeps one failed send coroutine from cancelling the scope and the other sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Lowercasing means "Alice" and "alice" share the target "dm:alice".
     */
    fun dmTarget(username: String) = "dm:${username.lowercase()}"

    fun clubTarget(id: String) = "club:$id"


    // Post id of the last committed DM media for this target, if any.
    fun conversation(target: String) = conversations[target]

    fun sendDm(
        username: String,
        file: File,
        kind: String,
        mime: String,
        seconds: Double,
        replyTo: String?,
    ) {
        enqueue(PendingSend("ms" + System.nanoTime(), dmTarget(username), kind, file.path, mime, seconds, replyTo))
    }

    fun sendClubVoice(clubId: String, file: File, seconds: Double) {
        enqueue(PendingSend("ms" + System.nanoTime(), clubTarget(clubId), "voice", file.path, "audio/mp4", seconds, null))
    }

    fun resetForAccount() {
        items.value.forEach { File(it.file).delete() }
        items.value = emptyList()
        conversations.clear()
    }

    fun retry(id: String) {
        val send = items.value.firstOrNull { it.id == id } ?: return
        // Clears the failure state and progress before relaunching the same file, which is still
        // on disk because only success deletes it.
        update(id) { it.copy(failed = false, progress = 0f, error = null) }
        run(send.copy(failed = false))
    }

    fun dismiss(id: String) {
        items.value.firstOrNull { it.id == id }?.let { File(it.file).delete() }
        items.update { list -> list.filterNot { it.id == id } }
    }

    private fun enqueue(p: PendingSend) {
        items.update { it + p }
        run(p)
    }

    private fun update(id: String, f: (PendingSend) -> PendingSend) =
        items.update { list -> list.map { if (it.id == id) f(it) else it } }

    /** Fails the send if the signed-in account changed since it started. */
    private fun checkAccount(generation: Int) =
        check(AuthStore.generation.value == generation) { "Account changed" }

    private fun run(p: PendingSend) {
        scope.launch {
            val file = File(p.file)
            // The account generation is captured before uploading and checked again before
            // committing.
            val generation = AuthStore.generation.value
            runCatching {
                if (p.target.startsWith("dm:")) {
                    val user = p.target.removePrefix("dm:")
                    val up = Api.startSanityMedia(user, p.kind, p.seconds, p.mime)
                    val uploaded = R2Upload.upload(file, up) { progress ->
                        update(p.id) { it.copy(progress = progress) }
                    }
                    // If the account changed, check throws an IllegalStateException. runCatching
                    // catches it, and the entry is marked failed with "Account changed" instead of
                    // being committed.
                    checkAccount(generation)
                    Api.commitSanityMedia(
                        up.postId, up.assetId, up.token, uploaded.partCount, uploaded.byteSize,
                        p.kind, p.seconds, p.replyTo,
                    )
                    // The post id is recorded only after the commit call returns without throwing.
                    conversations[p.target] = up.postId
                } else {
                    val clubId = p.target.removePrefix("club:")
                    val up = Api.startClubVoice(clubId, p.seconds)
                    val uploaded = R2Upload.upload(file, up) { progress ->
                        update(p.id) { it.copy(progress = progress) }
                    }
                    checkAccount(generation)
                    Api.commitClubVoice(clubId, up, uploaded.partCount, uploaded.byteSize, p.seconds)
                }
            }.onSuccess {
                file.delete()
                items.update { list -> list.filterNot { it.id == p.id } }
                finished.update { it + 1 }
            }.onFailure {
                // The local file is kept, so retry can upload it again.
                update(p.id) { s -> s.copy(failed = true, error = it.message) }
            }
        }
    }
}
