/*
 * Lists followers, following or relations under a three-way segmented switch. Changing the tab
 * re-runs one load effect, which fills the shared people and error holders. The body then shows a
 * loader, an empty state or a list. Rows come from PeopleItemContent, which gets the scope and
 * those holders so row actions can update the list or report errors in place.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Api

/** Your followers, the people you follow and your relations ([tab] opens first); [onOpen] gets a username. */
@Composable
fun PeopleScreen(tab: String, onOpen: (String) -> Unit) {
    // Seeded from tab only on first composition. A later tab argument doesn't change the
    // selection.
    var selected by remember { mutableStateOf(tab) }
    val scope = rememberCoroutineScope()
    val people = remember { mutableStateOf<List<Api.Connection>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on selected, so switching tabs cancels a load still running and starts a new one.
    // Loaded is cleared first, so the old tab's rows give way to the loader until the new ones
    // arrive.
    LaunchedEffect(selected) {
        loaded = false
        error.value = ""
        // Followers and following carry no request, so their rows show no action.
        runCatching {
            // Followers and following are mapped into Connection with empty status and direction,
            // so all three tabs share one row type and one list holder.
            when (selected) {
                "followers" -> Api.followers().map { Api.Connection(it.username, it.displayName, it.avatarUrl, "", "") }
                "following" -> Api.following().map { Api.Connection(it.username, it.displayName, it.avatarUrl, "", "") }
                else -> Api.connections()
            }
        }.onSuccess { people.value = it }.onFailure { people.value = emptyList(); error.value = it.message.orEmpty() }
        loaded = true
    }
    Column(Modifier.fillMaxSize().padding(top = headerHeight + 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Segmented(listOf("followers" to "Followers", "following" to "Following", "connections" to "Relations"), selected, { selected = it })
        // The error shows above whichever state follows. After a failure the list is empty, so the
        // message sits over the empty state.
        if (error.value.isNotEmpty()) Text(error.value, color = Brand.accent, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
        val list = people.value
        when {
            !loaded -> SanityLoader(Modifier.fillMaxSize())
            list.isEmpty() -> EmptyState("users", "No one here yet", Modifier.fillMaxSize().padding(bottom = navHeight))
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = navHeight + 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by username, so the remaining rows keep their identity when one is
                // removed, as happens after a request is cancelled.
                items(list.size, key = { list[it].username }) { i ->
                    PeopleItemContent(list, { onOpen(it.username) }, scope, people, error)(this, i)
                }
            }
        }
    }
}
