/*
 * Shows the menu's notifications pane. One effect loads incoming pending relation requests and
 * then the notifications into local state. The pane then shows a loader, an empty state or a lazy
 * list, depending on that state. Request rows are drawn by NotificationsPaneItem, which gets the
 * same request and error holders so its actions can change them in place. Notification rows are
 * drawn here, each with an icon that NoteIcon picks from the notification's kind.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Api

/** The menu's notifications: relation requests waiting for you to accept, then the notifications. */
@Composable
internal fun NotificationsPane() {
    // This scope is tied to the pane's place in composition and is handed to each request row for
    // the work that row launches.
    val scope = rememberCoroutineScope()
    val requests = remember { mutableStateOf<List<Api.Connection>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Null means not loaded yet. A failed load sets it to an empty list, so the loader never stays
    // up after an error.
    var notes by remember { mutableStateOf<List<Api.Note>?>(null) }
    // Runs once when the pane enters composition. The two calls run in sequence, so notifications
    // are fetched only after the connections call finishes, whether it succeeded or failed. If
    // both fail, the second message replaces the first in error.
    LaunchedEffect(Unit) {
        runCatching { Api.connections().filter { it.status == "pending" && it.direction == "in" } }
            .onSuccess { requests.value = it }
            .onFailure { error.value = it.message }
        runCatching { Api.notifications() }
            .onSuccess { notes = it }
            .onFailure { notes = emptyList(); error.value = it.message }
    }
    val list = notes
    // Example: no notes but one pending request gives a list with only that request row. No notes,
    // no requests and an error shows the error text in the empty state instead of the default
    // line.
    when {
        list == null -> SanityLoader(Modifier.fillMaxSize())
        list.isEmpty() && requests.value.isEmpty() ->
            EmptyState("bell", error.value ?: "No notifications yet", Modifier.fillMaxSize().padding(top = headerHeight, bottom = navHeight))
        else -> LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = headerHeight + 8.dp, end = 12.dp, bottom = navHeight + 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error also heads the list when there is content, so a failed request load still
            // shows above the notifications that did load.
            error.value?.let { e -> item { Text(e, color = Brand.accent, fontSize = 12.sp) } }
            val reqs = requests.value
            // Request keys carry a prefix so a username can't collide with a notification id,
            // because every key in one LazyColumn must be unique.
            items(reqs.size, key = { "request:" + reqs[it].username }) { i ->
                with(NotificationsPaneItem(reqs, scope, requests, error)) { invoke(i) }
            }
            items(list, key = { it.id }) { n ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Brand.surface2).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    NoteIcon(n.kind)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(n.title, color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        if (n.body.isNotBlank()) Text(n.body, color = Brand.muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** The icon of a notification [kind], on a tinted circle. */
@Composable
internal fun NoteIcon(kind: String) {
    // A tinted circle of fixed size keeps every row's text starting at the same offset.
    Box(Modifier.size(32.dp).clip(CircleShape).background(Brand.accentDim), contentAlignment = Alignment.Center) {
        // Any kind not listed here falls back to the bell.
        Lucide(
            when (kind) {
                "connection_request" -> "heart-handshake"
                "followed_post" -> "hand-heart"
                "dm_message" -> "footprints"
                else -> "bell"
            },
            16.dp, Brand.accent,
        )
    }
}
