package com.nordenia.network.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.nordenia.network.data.Api
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards the captured club state to the club list builder.
 */
class ClubsScreenLambda17(
    private val club: Api.Club,
    private val editing: MutableState<Boolean>,
    private val draftName: MutableState<String>,
    private val draftBio: MutableState<String>,
    private val clubName: String,
    private val clubId: String,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showMenu: MutableState<Boolean>,
    private val showDelete: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val haptics: Haptics,
    private val scope: CoroutineScope,
    private val dialogOpen: MutableState<Boolean>,
    private val confirmLeave: MutableState<Boolean>,
    private val photoUri: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val pending: MutableState<Uri?>,
    private val context: Context,
    private val copied: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Arguments go by position and many share a type (several MutableState<Boolean>, two
        // String ids), so a reordering still compiles but wires the wrong state. Keep this list in
        // step with buildClubList's parameters. listScope goes last because it is the only
        // per-call argument.
        buildClubList(club, editing, draftName, draftBio, clubName, clubId, imagePicker, showMenu, showDelete, selectedTab, loading, haptics, scope, dialogOpen, confirmLeave, photoUri, saving, clipboard, pending, context, copied, listScope)
    }
}
