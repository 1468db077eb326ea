/*
 * Renders a compact, fixed-height bar that shows a club's banner image beside its title. The
 * caller supplies the banner and title values, the haptics object and the editing flag, which the
 * caller owns and shares. Calling the instance draws the pill.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The context pill: club banner + title in one rounded bar. Taps on it are handled
 *  by the edit-tap handler, which drives the editing state. */
class ClubBannerPill(
    private val haptic: Haptics,
    private val editing: MutableState<Boolean>,
    private val pillBanner: String?,
    private val pillTitle: String,
) {
    @Composable
    operator fun invoke() {
        // Clipping comes before the background, so the fill is rounded. A 999dp radius exceeds
        // half the 36dp height, so both ends become full semicircles. The padding comes after the
        // tap handler, so the padded edges also receive taps. Width is capped at 190dp.
        Row(
            Modifier
                .widthIn(max = 190.dp)
                .height(36.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Brand.surface2)
                .pointerInput(Unit, remember(haptic) { { detectEditingTaps(haptic, editing) } })
                .padding(start = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // At 28dp tall with a 2.4 aspect ratio, the banner is 67.2dp wide. The start corners
            // use 50% rounding to follow the pill's curve, and the end corners use 25%.
            ClubBanner(
                pillBanner, pillTitle,
                Modifier.height(28.dp).aspectRatio(2.4f)
                    .clip(RoundedCornerShape(50, 25, 25, 50)),
                panMag = 11f,
            )
            // The text is kept to one line and ellipsized, so a long title stays inside the capped
            // width.
            Text(
                pillTitle, color = Brand.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
