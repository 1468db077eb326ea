/*
 * Draws one club card inside a lazy list: invoke looks up the club at the given index in rows and
 * lays out a tappable banner, a title with an optional description, and a footer. Taps on the card
 * go to clubTapGestures. The footer's open and leave buttons each launch a coroutine in the shared
 * coroutineScope that calls joinClubAndOpen or leaveClubAndRefresh. The error, tab and clubs state
 * holders belong to the caller and are only passed through to those actions.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordenia.network.data.Api
import com.nordenia.network.data.ClubBannerStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders one club card per call; rows supplies the data, and the MutableState values are handed
 * to the open and leave actions.
 */
internal class ClubListItem(private val rows: List<Api.Club>, private val haptic: Haptics, private val onOpen: Function2<String, Boolean, Unit>, private val coroutineScope: CoroutineScope, private val error: MutableState<String?>, private val tab: MutableState<String>, private val clubs: MutableState<List<Api.Club>?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below rows.size, or the lookup throws.
        val club = rows[index]
        val id = club.id
        // Remembered on haptic, onOpen and club, so recompositions with the same values reuse the
        // handler instead of creating a new key for pointerInput.
        val tapHandler: suspend PointerInputScope.() -> Unit = remember(haptic, onOpen, club) {
            { clubTapGestures(haptic, onOpen, club) }
        }
        // pointerInput restarts its gesture coroutine whenever id or tapHandler changes, so the
        // taps of one club don't stay bound to another.
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(Brand.bg.copy(alpha = 0.84f))
                .pointerInput(id, tapHandler)
        ) {
            // With aspectRatio 2.4, a banner 240 dp wide is 100 dp tall.
            ClubBanner(
                url = ClubBannerStore.shown(club),
                label = club.title,
                modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp)
                    .fillMaxWidth()
                    .aspectRatio(2.4f)
                    .clip(RoundedCornerShape(14.dp)),
                iconSize = 28.dp,
            )
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 12.dp, top = 10.dp, end = 12.dp)
            ) {
                Text(
                    text = club.title,
                    color = Brand.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A description that is empty or only whitespace adds no second line of text.
                if (club.description.isNotBlank()) {
                    Text(text = club.description, color = Brand.muted, fontSize = 13.sp, maxLines = 2)
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            ) {
                Spacer(Modifier.height(10.dp))
                val onOpenClick = remember(coroutineScope, club, onOpen) {
                    {
                        // launch returns at once, so the click doesn't wait for the request; the
                        // coroutine lives as long as coroutineScope.
                        coroutineScope.launch {
                            joinClubAndOpen(club, onOpen, error)
                        }
                        // Ends the lambda with Unit, so its type is () -> Unit rather than () ->
                        // Job.
                        Unit
                    }
                }
                // The keys leave out tab, clubs and error; those are constructor values, fixed for
                // this instance.
                val onLeaveClick = remember(coroutineScope, club) {
                    {
                        coroutineScope.launch {
                            leaveClubAndRefresh(club, tab, clubs, error)
                        }
                        Unit
                    }
                }
                ClubFooter(
                    club = club,
                    onOpen = onOpenClick,
                    onLeave = onLeaveClick,
                )
            }
        }
    }
}
