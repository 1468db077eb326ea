/*
 * Renders the club Description field, reading and writing the shared about state through
 * clubAboutValue and setClubAbout.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClubAboutFieldItem(
    private val aboutState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Pasting 600 characters stores only the first 500.
        ClubField(
            value = clubAboutValue(aboutState),
            label = "Description",
            onValueChange = { setClubAbout(aboutState, it.take(500)) }
        )
    }
}
