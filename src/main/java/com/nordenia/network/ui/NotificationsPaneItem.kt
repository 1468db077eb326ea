/*
 * Draws one pending request from items as a row and accepts it on tap. Each instance holds a fixed
 * items list, used only to look up the row, and the shared requests and error states, which the
 * tap handler writes. Invoking it with an index builds the row. A tap launches a coroutine in
 * scope that calls Api.acceptConnection, then either drops the user from requests or stores the
 * failure message in error.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One pending connection request row with an "Accept" action.
internal class NotificationsPaneItem(
    private val items: List<Api.Connection>,
    private val scope: CoroutineScope,
    private val requests: MutableState<List<Api.Connection>>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or this throws; items is fixed at construction, apart
        // from requests.
        val request = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brand.surface2)
                .padding(12.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            NoteIcon("connection_request")
            Spacer(Modifier.width(10.dp))
            StudioAvatar(request.avatarUrl, request.displayName, request.username, 32.dp)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // A blank display name such as "  " falls back to the username.
                Text(
                    text = request.displayName.ifBlank { request.username },
                    color = Brand.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text(text = "Relation request", color = Brand.muted, fontSize = 12.sp)
            }
            Text(
                text = "Accept",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Brand.accent)
                    .tap {
                        // The call runs in scope, outside composition, so the tap returns at once;
                        // each tap launches its own call.
                        scope.launch {
                            // runCatching turns a thrown exception into a failed Result, so the
                            // handler below can report it.
                            val result = runCatching { Api.acceptConnection(request.username) }
                            // Rows are matched by username, not index, so every row for that user
                            // goes, and the new list replaces the state value.
                            if (result.isSuccess) requests.value = requests.value.filter { row -> row.username != request.username }
                            // A failure leaves the list unchanged.
                            result.exceptionOrNull()?.let { error.value = it.message }
                        }
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
