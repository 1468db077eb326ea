/*
 * Fills the pull-to-reload area of the feed with a loader, an empty state or a status message,
 * chosen from the shared status text. The content is padded clear of the top inset and the
 * navigation bar height.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FeedPagerPullReloadContent(
    private val topInset: PaddingValues,
    private val onCreate: (() -> Unit)?,
    private val status: MutableState<String?>,
) {

    @Composable
    operator fun invoke(pullReload: BoxScope) {
            Box(
          modifier = Modifier
            .fillMaxSize()
            .padding(topInset)
            .padding(bottom = navHeight),
                contentAlignment = Alignment.TopStart,
      ) {
        // "loading" shows the loader, "empty" or null shows the empty state with onCreate as its
        // action, and any other string is shown as centred muted text.
        when (status.value) {
          "loading" -> SanityLoader(modifier = Modifier.fillMaxSize())
          "empty", null -> EmptyState(kind = "plus", title = "No experiences yet", onCta = onCreate)
          
          else -> Text(
            status.value!!,
            color = Brand.muted,
            fontSize = 14.sp,
            modifier =
              Modifier.align(
                  Alignment.Center,
                )
                .padding(32.dp),
          )
        }
      }
  }
}
