package com.nordenia.network.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards the picked uri to the photo-pick handler.
 */
class ClubsScreenLambda15(
    private val scope: CoroutineScope,
    private val state: MutableState<Boolean>,
    private val context: Context,
    private val clubName: String,
    private val photoUri: MutableState<String?>,
    private val uploading: MutableState<Boolean>,
    private val showPicker: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val progress: MutableState<Float?>,
    private val pending: MutableState<Uri?>
) : Function1<Uri?, Unit> {
    /**
     * picked is null when the picker returns nothing; it is forwarded unchanged, so the handler
     * decides what a null pick means.
     */
    override fun invoke(picked: Uri?) {
        // The MutableState fields are references, so the handler's writes reach the live
        // composition state.
        onPhotoPicked(scope, state, context, clubName, photoUri, uploading, showPicker, saved, error, progress, pending, picked)
    }
}
