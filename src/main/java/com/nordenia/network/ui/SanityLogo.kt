package com.nordenia.network.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.nordenia.network.R

/**
 * The Sanity logomark. The cloud glyph ([R.drawable.ic_sanity_logo_cloud]) is tinted
 * with [tint]; the mark ([R.drawable.ic_sanity_logo_mark]) drawn on top of it is always
 * tinted [Color.White]. Both vectors fill a box of the given height with a fixed
 * width-to-height ratio, so they line up exactly.
 *
 * @param height Rendered total height of the logo.
 * @param modifier Further modifiers for callers that need them.
 * @param tint Color applied to the cloud glyph. Defaults to [Brand.accent].
 */
@Composable
fun SanityLogo(height: Dp, modifier: Modifier = Modifier, tint: Color = Brand.accent) {
    // The width follows from the height through the fixed ratio, so a 40 dp tall logo is about
    // 71.9 dp wide. Both images fill this box, so they overlap exactly.
    Box(modifier = modifier.height(height).aspectRatio(1.7985611f), contentAlignment = Alignment.TopStart) {
        Image(
            painterResource(R.drawable.ic_sanity_logo_cloud),
            null,
            Modifier.fillMaxSize(),
            colorFilter = ColorFilter.tint(tint),
        )
        // This image comes after the cloud, so the white mark is drawn on top of it.
        Image(
            painterResource(R.drawable.ic_sanity_logo_mark),
            null,
            Modifier.fillMaxSize(),
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}
