/*
 * Renders the club Title field over the shared title state, storing at most the first 80
 * characters of each edit, so 100 become 80.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClubTitleFieldItem(
    private val titleState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ClubField(
            value = clubTitleValue(titleState),
            label = "Title",
            onValueChange = { setClubTitle(titleState, it.take(80)) }
        )
    }
}
