package com.nordenia.network

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.nordenia.network.ui.SanityThreadScreen

/**
 * screen must be a Screen.DmThread; every cast below throws otherwise.
 */
class SanityThreadContent(
    private val screen: Screen,
    private val insets: PaddingValues,
    private val threadQuery: MutableState<String>,
    private val stack: MutableState<List<Screen>>,
) : @Composable () -> Unit {
    // Replaces the current thread with one carrying the reply target, then opens a new record on top.
    private fun recordReply(replyTo: String?) {
        // Assumes this thread is on top: [Feed, Dms, DmThread] becomes [Feed, Dms,
        // DmThread(thread, replyTo), Record()].
        stack.value =
            stack.value.dropLast(1) +
            listOf(
                Screen.DmThread((screen as Screen.DmThread).thread, replyTo),
                Screen.Record(),
            )
    }

    @Composable
    override fun invoke() {
        // With a single-entry stack, getOrNull(-1) is null, so onBack resets instead of popping.
        SanityThreadScreen(
            (screen as Screen.DmThread).thread,
            insets,
            search = threadQuery.value,
            // Goes back to the DM list if it lies underneath, otherwise resets to feed and DMs.
            onBack = {
                stack.value =
                    if (stack.value
                            .getOrNull(
                                stack.value
                                    .lastIndex - 1
                            ) == Screen.Dms
                    )
                        stack.value
                            .dropLast(1)
                    else
                        listOf(
                            Screen.Feed,
                            Screen.Dms
                        )
            },
            onVideo = { replyTo -> recordReply(replyTo) },
        )
    }
}
