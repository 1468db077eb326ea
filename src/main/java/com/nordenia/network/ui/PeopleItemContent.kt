/*
 * Draws one pill-shaped row for a connection: the avatar and the name both call onOpen with that
 * connection. The trailing control depends on status and direction. An outgoing pending request
 * gets a clock button that runs PeopleOutgoingAction, any other pending one gets an Accept pill
 * that runs PeopleAcceptAction, and every other status shows no control. Both actions share the
 * scope, people and error states that were passed in at construction.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Api
import kotlinx.coroutines.CoroutineScope

internal class PeopleItemContent(
    private val items: List<Api.Connection>,
    private val onOpen: (Api.Connection) -> Unit,
    private val scope: CoroutineScope,
    private val people: MutableState<List<Api.Connection>>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val p = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Brand.surface2)
                    .padding(
                        start = 8.dp,
                        end = 8.dp,
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StudioAvatar(
                url = p.avatarUrl,
                displayName = p.displayName,
                username = p.username,
                size = 36.dp,
                modifier = Modifier.tap { onOpen(p) },
            )
            Text(
                text = p.displayName.ifBlank { p.username },
                color = Brand.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                modifier =
                    Modifier
                        .weight(1f)
                        .tap { onOpen(p) }
                        .padding(horizontal = 10.dp),
            )
            // This check must come before the else-if, which tests only status; swapping them
            // would show Accept on the user's own outgoing requests.
            if (p.status == "pending" && p.direction == "out") {
                Box(
                    modifier =
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(Brand.bg)
                            .tap { PeopleOutgoingAction(scope, p, people, error)() }
                            .semantics { contentDescription = "Cancel request" },
                    contentAlignment = Alignment.Center,
                ) {
                    Lucide(
                        symbol = "clock",
                        size = 16.dp,
                        tint = Brand.text,
                    )
                }
            } else if (p.status == "pending") {
                // This branch covers pending requests whose direction is anything other than
                // "out", such as incoming ones.
                Text(
                    "Accept",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Brand.accent)
                            .tap { PeopleAcceptAction(scope, p, people, error)() }
                            .padding(
                                horizontal = 12.dp,
                                vertical = 6.dp,
                            ),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
