/*
 * Picks and draws the body of a profile screen below a header that is topPx tall, and uses the
 * measure scope only to turn pixel offsets into dp. Once built with all its inputs, the class is
 * invoked as a composable and shows one of three branches: a full-size loader, an empty state with
 * pull-to-reload, or a two-column grid with pull-to-reload. Both reload paths write their results
 * into the shared profile, link and error states.
 */
package com.nordenia.network.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.dp
import com.nordenia.network.data.PendingUpload
import com.nordenia.network.data.Post
import com.nordenia.network.data.Profile

internal class ProfileScreenBodies(
    private val scope: SubcomposeMeasureScope,
    private val topPx: Int,
    private val asking: Boolean,
    private val shown: List<Post>,
    private val uploads: List<PendingUpload>,
    private val username: String,
    private val searchingState: MutableState<Boolean>,
    private val profileState: MutableState<Profile?>,
    private val linkState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val profile: Profile?,
    private val onCreate: () -> Unit,
    private val clipTopPx: Int,
    private val ctx: Context,
    private val haptic: Haptics,
    private val onOpen: (List<Post>, Int) -> Unit,
    private val menuForState: MutableState<Post?>,
) {
    @Composable
    operator fun invoke() {
        // topPx is converted with the scope's density and becomes the top inset for the loader and
        // empty-state branches.
        val topPadding = scope.run { topPx.toDp() }
        when {
            // Still searching with nothing to show yet: full-size loader below the header.
            asking && searchingState.value && shown.isEmpty()         ->
                Box(
                    Modifier.fillMaxSize().padding(top = topPadding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    SanityLoader(Modifier.fillMaxSize())
                }
            // With no posts, asking always leads to the empty state and uploads are ignored.
            // Otherwise the empty state shows only when there are also no uploads, so asking=false
            // with empty shown and 2 uploads falls through to a grid of just those 2 uploads.
            shown.isEmpty() && (asking || uploads.isEmpty()) -> {
                // The empty state has no scroll position to check, so a pull is always allowed.
                val onProfileCanPull = remember { { true } }
                // Keyed on username so a refresh never fetches a previous user's profile.
                val onProfileRefresh: suspend () -> Unit = remember(username) {
                    { reloadProfile(username, profileState, linkState, errorState) }
                }
                PullReload(onCanPull = onProfileCanPull, onRefresh = onProfileRefresh) {
                    EmptyExperiences(asking, topPadding, profile, onCreate, errorState)
                }
            }
            else -> {
                val gridState = rememberLazyGridState()
                // Pull-to-reload only when the grid is scrolled to the very top.
                val onCanPull = remember(gridState) {
                    { gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0 }
                }
                // The grid branch reloads through reloadProfileAgain rather than reloadProfile,
                // and it is rebuilt on a username change so it never refreshes an earlier user.
                val onRefresh: suspend () -> Unit = remember(username) {
                    { reloadProfileAgain(username, profileState, linkState, errorState) }
                }
                PullReload(onCanPull = onCanPull, onRefresh = onRefresh) {
                    // The outer padding plus clipToBounds puts the clipping edge at clipTopPx, and
                    // the content padding adds the rest down to topPx. For example, with topPx 300
                    // and clipTopPx 120, the first row starts at 300px, and rows scrolled upward
                    // stay visible until they reach 120px.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize().padding(top = scope.run { clipTopPx.toDp() }).clipToBounds(),
                        state = gridState,
                        contentPadding = PaddingValues(start = 12.dp, top = scope.run { (topPx - clipTopPx).toDp() }, end = 12.dp, bottom = navHeight),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Uploads come before posts and appear only when not asking. Keys must be
                        // unique across the whole grid, so an upload id must not equal a post id.
                        if (!asking) {
                            items(
                                count = uploads.size,
                                key = { uploads[it].id },
                            ) { idx ->
                                with(ProfileItemsContent(uploads, ctx)) { invoke(idx) }
                            }
                        }
                        // When profile is null, each post slot still takes a grid position but
                        // composes nothing.
                        items(
                            count = shown.size,
                            key = { idx -> shown[idx].id },
                        ) { idx ->
                            profile?.let { with(ProfileItemsIndexedContent(shown, haptic, onOpen, shown, it, menuForState)) { invoke(idx) } }
                        }
                    }
                }
            }
        }
    }
}
