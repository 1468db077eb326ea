package com.nordenia.network.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.nordenia.network.data.Api

/**
 * A club's banner image, drifting sideways by [panMag] dp when that is set. With no image it is a
 * plain accent block showing the club's initial at [font] sp, or its icon when [iconSize] is set.
 */
@Composable
internal fun ClubBanner(
    url: String?,
    label: String,
    modifier: Modifier = Modifier,
    font: Float = 14f,
    panMag: Float = 0f,
    iconSize: Dp = 0.dp,
) {
    Box(modifier.background(Brand.accent), contentAlignment = Alignment.Center) {
        if (url == null) {
            if (iconSize > 0.dp) Lucide("tent-tree", iconSize, Brand.onAccent)
            else Text(label.take(1).uppercase(), color = Brand.onAccent, fontSize = font.sp, fontWeight = FontWeight.Bold)
        } else {
            val pan by rememberInfiniteTransition(label = "banner").animateFloat(
                -panMag, panMag, infiniteRepeatable(tween(6000), RepeatMode.Reverse), label = "pan",
            )
            AsyncImage(
                url, label, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // Scaled up just enough that the drift never shows an edge.
                    val grow = if (size.width > 0f) 1f + 2f * panMag.dp.toPx() / size.width else 1f
                    scaleX = grow
                    scaleY = grow
                    translationX = pan.dp.toPx()
                },
            )
        }
    }
}

/** An owner's banner controls: reset (only while a banner shows) and upload. */
@Composable
internal fun BannerPills(hasBanner: Boolean, busy: Boolean, onReset: () -> Unit, onUpload: () -> Unit) {
    Row(
        Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasBanner) ClubChip("rotate-ccw", "Reset banner", false, onReset)
        // A banner on its way can't be picked again until it lands.
        ClubChip("image-up", if (busy) "Uploading..." else "Upload banner", false) { if (!busy) onUpload() }
    }
}

/** A labelled text field on the clubs screens. */
@Composable
internal fun ClubField(value: String, label: String, onValueChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Brand.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Brand.surface2)
                .padding(horizontal = 12.dp, vertical = 10.dp).semantics { contentDescription = label },
            textStyle = TextStyle(color = Brand.text, fontSize = 14.sp),
            cursorBrush = SolidColor(Brand.accent),
        )
    }
}

/** One chip of a pill row: icon and label, filled with the accent while [selected]. */
@Composable
internal fun ClubChip(icon: String, label: String, selected: Boolean, onClick: () -> Unit) {
    val tone = if (selected) Color.White else Brand.muted
    Row(
        Modifier.fillMaxHeight().clip(CircleShape).background(if (selected) Brand.accent else Color.Transparent)
            .tap(onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(icon, 14.dp, tone)
        Spacer(Modifier.width(5.dp))
        Text(label, color = tone, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** The clubs landing's bar: your clubs or all of them, and a new club. */
@Composable
internal fun ClubTabs(selected: String, onSelect: (String) -> Unit, onCreate: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ClubChip("user", "Yours", selected == "yours") { onSelect("yours") }
            ClubChip("globe", "All", selected == "all") { onSelect("all") }
        }
        Row(
            Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { ClubChip("plus", "New club", false, onCreate) }
    }
}

/** A club card's actions: open (joining first when needed) and, for members who don't own it, leave. */
@Composable
internal fun ClubFooter(club: Api.Club, onOpen: () -> Unit, onLeave: () -> Unit) {
    Row(
        Modifier.height(34.dp).clip(CircleShape).background(Brand.surface2).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClubChip(if (club.member) "door-open" else "plus", if (club.member) "Open" else "Join", true, onOpen)
        if (club.member && !club.owner) ClubChip("log-out", "Leave", false, onLeave)
    }
}

/** The full-width join button of a club you aren't in. */
@Composable
internal fun JoinButton(onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(40.dp).clip(CircleShape).background(Brand.accent).tap(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text("Join club", color = Brand.onAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
}
