/*
 * Adds tap handling for one club: a long press calls haptic.long() and then onOpen with true,
 * while a plain tap calls onOpen with false.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.nordenia.network.data.Api

suspend fun PointerInputScope.clubTapGestures(
    haptic: Haptics,
    onOpen: (String, Boolean) -> Unit,
    club: Api.Club,
) =
    detectTapGestures(
        onLongPress = {
            haptic.long()
            onOpen(club.id, true)
        },
        onTap = { onOpen(club.id, false) },
    )
