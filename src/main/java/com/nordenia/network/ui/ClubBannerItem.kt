/*
 * Draws a club's banner as one lazy-list item, labelled with the club title, and gives owners
 * controls to reset or upload it. The banner URL, club and picker launcher come in through the
 * constructor. The busy flag and tick counter are read and written through the shared mutable
 * states. Upload only opens the image picker, so whoever built pick decides what happens with the
 * chosen Uri.
 */
package com.nordenia.network.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.nordenia.network.data.Api
import com.nordenia.network.data.ClubBannerStore

internal class ClubBannerItem(
    private val banner: String?,
    private val club: Api.Club,
    private val id: String,
    private val pick: ManagedActivityResultLauncher<String, Uri?>,
    private val titleState: MutableState<String>,
    private val bannerBusyState: MutableState<Boolean>,
    private val bannerTickState: MutableIntState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column {
            // Owners see the title being edited, falling back to the saved one while it is blank.
            ClubBanner(
                url = banner,
                label = if (club.owner) clubTitleValue(titleState).ifBlank { club.title } else club.title,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .clip(RoundedCornerShape(24.dp)),
                font = 40.0f
            )
            // Non-owners see only the banner; the pills appear just when club.owner is true.
            if (club.owner) {
                Spacer(Modifier.height(8.dp))
                // hasBanner is false when banner is null. Reset hides the banner for this id and
                // raises the tick by one, from 3 to 4 for example.
                BannerPills(
                    hasBanner = banner != null,
                    busy = clubBannerBusy(bannerBusyState),
                    onReset = {
                        ClubBannerStore.hide(id)
                        setClubBannerTick(bannerTickState, clubBannerTick(bannerTickState) + 1)
                    },
                    onUpload = { pick.launch("image/*") }
                )
            }
        }
    }
}
