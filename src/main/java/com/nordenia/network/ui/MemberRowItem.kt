/*
 * Renders one member row, chosen from people by index. It shows the person's pill and adds an
 * Owner label when the username matches ownerKey.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MemberRowItem(
    private val people: List<ChatSender>,
    private val ownerKey: String?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within people's bounds, or the lookup throws IndexOutOfBoundsException.
        val person = people[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the pill take the leftover width, which keeps room for the label. A
            // null username falls back to the name.
            PersonPill(person.avatar, person.name, person.username ?: person.name, "", "", true, null, Modifier.weight(1f))
            // Only the username is lowercased. For example, username Alice matches ownerKey alice.
            // A null ownerKey or a null username never shows the label.
            if (ownerKey != null && person.username?.lowercase() == ownerKey) {
                Spacer(Modifier.width(8.dp))
                Text("Owner", color = Brand.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
