package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Forwards the action button click to the club action handler. */
class ClubsScreenLambda29(
    private val haptics: Haptics,
    private val scope: CoroutineScope,
    private val editing: MutableState<Boolean>,
    private val draftName: MutableState<String>,
    private val draftBio: MutableState<String>,
    private val save: Function2<String, String, Unit>,
    private val saving: MutableState<Boolean>,
    private val showDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // No call arguments; every input is captured. editing, saving and showDialog share a type,
        // so their order matters.
        onClubAction(haptics, scope, editing, draftName, draftBio, save, saving, showDialog)
    }
}
