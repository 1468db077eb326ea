package com.nordenia.network.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nordenia.network.data.AuthStore
import java.io.File
import kotlin.io.copyTo

/**
 * The per-account sanity photo, stored as a file in the app's files dir.
 * Files are **namespaced per username** (`sanity-avatar-<username>.jpg`): [bind]
 * loads the bound account's photo (or none), so a different account never shows
 * the previous one's photo. [save]/[clear] target the current session account.
 * The un-scoped legacy `sanity-avatar.jpg` is migrated to the first saved account.
 */
object SanityPhoto {
    var path by mutableStateOf<String?>(null)
    private var bound: String? = null

    /** App-start bind with no account bound. */
    fun init(ctx: Context) = bind(ctx, null)

    /** Bind to [username]'s namespaced photo (null username / none → no photo). */
    fun bind(ctx: Context, username: String?) {
        // The unscoped legacy file goes to the first stored account. If no account is stored yet,
        // it stays until a later bind.
        val legacy = File(ctx.filesDir, "sanity-avatar.jpg")
        if (legacy.exists()) {
            AuthStore.accounts.value.firstOrNull()?.username?.let { u ->
                val mine = File(ctx.filesDir, fileName(u))
                // An existing namespaced photo wins, and the legacy copy is discarded rather than
                // overwriting it.
                if (!mine.exists()) legacy.renameTo(mine) else legacy.delete()
            }
        }
        bound = username
        path = username?.let { u -> File(ctx.filesDir, fileName(u)).takeIf { it.exists() }?.absolutePath }
    }

    fun save(ctx: Context, src: File) {
        val u = Session.me?.username ?: return
        val dst = File(ctx.filesDir, fileName(u))
        src.copyTo(dst, overwrite = true)
        // The session account's file is always written, but the shown path changes only if that
        // account is the bound one.
        if (bound == u) path = dst.absolutePath
    }

    fun clear(ctx: Context) {
        val u = Session.me?.username ?: return
        File(ctx.filesDir, fileName(u)).delete()
        if (bound == u) path = null
    }

    /**
     * Lowercased, with other characters replaced by underscore: "Ann.Lee@x" →
     * "sanity-avatar-ann.lee_x.jpg".
     */
    private fun fileName(username: String) =
        "sanity-avatar-" + username.lowercase().replace("[^a-z0-9._-]".toRegex(), "_") + ".jpg"
}
