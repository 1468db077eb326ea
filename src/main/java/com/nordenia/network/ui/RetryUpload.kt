/*
 * Makes a no-argument callback that asks Uploads to retry one pending upload by its id.
 */
package com.nordenia.network.ui

import android.content.Context
import com.nordenia.network.data.PendingUpload
import com.nordenia.network.data.Uploads

internal fun retryUpload(ctx: Context, upload: PendingUpload): () -> Unit = { Uploads.retry(ctx, upload.id) }
