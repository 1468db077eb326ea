package com.nordenia.network.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Whether a pick is currently in progress.
 */
object MenuUi { val picking: MutableState<Boolean> = mutableStateOf(false) }
