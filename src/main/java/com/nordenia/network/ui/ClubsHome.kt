/*
 * Lists clubs, or shows a form for creating one. The list comes from Api.clubs with the selected
 * tab and the header query, and loads again when either changes. The header bar, set once,
 * switches between the tab and the creating flag. The form keeps title and description drafts and
 * a cached copy of the picked banner, and Create hands all of these to createClubFromPicked along
 * with onOpen. Errors from listing or creating share one pill at the bottom.
 */
package com.nordenia.network.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenia.network.data.Api
import com.nordenia.network.data.ClubBannerStore
import java.io.File
import kotlinx.coroutines.launch

/**
 * The clubs landing: your clubs or all of them, filtered by the header [query], or the form for a
 * new club. [onOpen] opens a club, in its settings when the flag is true.
 */
@Composable
fun ClubsHome(query: String, setHeaderBar: (@Composable () -> Unit) -> Unit, onOpen: (String, Boolean) -> Unit) {
    val ctx = LocalContext.current
    ClubBannerStore.init(ctx)
    val haptic = rememberHaptics()
    val scope = rememberCoroutineScope()
    // Starts on "yours"; any other value lists all clubs.
    val tab = remember { mutableStateOf("yours") }
    val creating = remember { mutableStateOf(false) }
    // Null means no listing has come back yet, which shows the loader.
    val clubs = remember { mutableStateOf<List<Api.Club>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The new club's drafts; the picked banner is a copy in the cache until it is uploaded.
    val title = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<File?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { setPickedFile(picked, copyPicked(ctx, uri, "club-banner-new.jpg")) }
    }

    // Keyed on Unit, so the bar is handed to the header once each time this screen enters
    // composition.
    LaunchedEffect(Unit) { setHeaderBar { ClubTabsContent(tab, creating) } }
    // A new tab or query lists again; a failed listing keeps what was shown and tells why.
    LaunchedEffect(tab.value, query) {
        // The first argument is true only for the "yours" tab.
        runCatching { Api.clubs(tab.value == "yours", query) }
            .onSuccess { clubs.value = it }
            .onFailure {
                // A failed first listing turns null into an empty list, so the empty state
                // replaces the loader instead of spinning forever.
                clubs.value = clubs.value ?: emptyList()
                setError(error, it.message)
            }
    }

    val list = clubs.value
    Box(Modifier.fillMaxSize()) {
        when {
            // The form takes precedence, so the list and its states are hidden while creating.
            creating.value -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = headerHeight + 8.dp, end = 12.dp, bottom = navHeight + 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    // The preview shows the cached copy through a file Uri, and "New club" while
                    // the title is blank.
                    ClubBanner(
                        pickedFile(picked)?.let { Uri.fromFile(it).toString() }, titleValue(title).ifBlank { "New club" },
                        Modifier.fillMaxWidth().aspectRatio(2.4f).clip(RoundedCornerShape(24.dp)), font = 40f,
                    )
                }
                item { ClubTitleFieldItem(title)(this) }
                item { ClubAboutFieldItem(about)(this) }
                item {
                    Row(
                        Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Picks any image type; the chip's label says Change once a copy exists.
                        ClubChip("image-up", if (pickedFile(picked) == null) "Add banner" else "Change banner", false) { pick.launch("image/*") }
                        ClubChip("x", "Cancel", false) { setCreating(creating, false) }
                        ClubChip("plus", if (busy.value) "Creating..." else "Create", true) {
                            // The busy check ignores taps while a create is running; the old error
                            // is cleared before the new attempt.
                            if (!busy.value) {
                                setBusy(busy, true)
                                setError(error, null)
                                scope.launch { createClubFromPicked(title, about, onOpen, picked, error, busy) }
                            }
                        }
                    }
                }
            }
            list == null -> SanityLoader(Modifier.fillMaxSize())
            // A query takes precedence: with "chess" and no results, it says "No matches" on
            // either tab.
            list.isEmpty() -> EmptyState(
                "tent-tree",
                if (query.isNotBlank()) "No matches" else if (tab.value == "yours") "No clubs yet" else "No clubs",
                Modifier.fillMaxSize().padding(top = headerHeight, bottom = navHeight),
            )
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, top = headerHeight + 8.dp, end = 12.dp, bottom = navHeight + 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by club id, so each row keeps its own state when the list changes
                // order or content.
                items(list.size, key = { list[it].id }) { i ->
                    ClubListItem(list, haptic, onOpen, scope, error, tab, clubs)(this, i)
                }
            }
        }
        // The error pill floats above the nav bar over whichever view is showing.
        error.value?.let {
            Text(
                it, color = Brand.accent, fontSize = 12.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = navHeight + 8.dp)
                    .clip(RoundedCornerShape(999.dp)).background(Brand.surface2)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}
