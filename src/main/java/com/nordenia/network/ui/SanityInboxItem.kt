/*
 * Draws one inbox row per thread: invoke looks up the thread at the given list index and passes
 * it, with the open callback, to SanityInboxRow. The row shows an avatar, the display name (or the
 * username when the name is blank), an optional preview line and the last-message time.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordenia.network.data.Api

internal class SanityInboxItem(
    private val items: List<Api.SanityThread>,
    private val onOpen: (Api.SanityThread) -> Unit,
) {
    
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items[index] throws if index is outside the list, so callers must pass indices below
        // items.size.
        SanityInboxRow(items[index], onOpen)
    }
    
    @Composable
    fun SanityInboxRow(thread: Api.SanityThread, onOpen: (Api.SanityThread) -> Unit) {
        // clip comes before background so the panel fill gets rounded corners; the tap handler
        // sits before padding so taps on the padded area also call onOpen(thread).
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brand.panel)
                .tap { onOpen(thread) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StudioAvatar(thread.avatarUrl, thread.displayName, thread.username, 36.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column the width left after the avatar and time, so a long
            // name is cut to one line instead of pushing the time out.
            Column(Modifier.weight(1f)) {
                Text(
                    thread.displayName.ifBlank { thread.username }, color = Brand.text,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
                )
                // A blank preview leaves the row with only the name line.
                if (thread.preview.isNotBlank()) {
                    Text(thread.preview, color = Brand.muted, fontSize = 12.sp, maxLines = 1)
                }
            }
            Text(chatTime(thread.lastMessageAt), color = Brand.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
