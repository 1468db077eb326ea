/*
 * Shows update state from Updater in Compose: a poller calls Updater.check whenever the host
 * lifecycle is resumed, and a pill and a card read Updater's observable values (available, phase,
 * progress, error), so they recompose as those change. Tapping the pill launches Updater.start in
 * a coroutine tied to the composition. While the phase is Downloading or Verifying, the pill dims
 * its background and overlays a bar whose width follows progress. Both the pill and the card draw
 * nothing when no release is available.
 */
package com.nordenia.network.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.nordenia.network.data.Updater
import kotlinx.coroutines.launch

/** Checks for updates each time the screen is resumed. */
@Composable
fun UpdatePoller() {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the effect restarts if the owner changes; repeatOnLifecycle
    // cancels the block when the lifecycle drops below RESUMED and runs it again on the next
    // resume, so check runs once per resume.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            Updater.check(ctx)
        }
    }
}

/**
 * Gives each phase the pill's base text; UpdatePill appends a percentage for the busy phases.
 */
private fun label(phase: Updater.Phase): String = when (phase) {
    Updater.Phase.Downloading -> "Updating"
    Updater.Phase.Verifying -> "Checking"
    Updater.Phase.Idle -> "Update"
    Updater.Phase.Ready -> "Install"
    Updater.Phase.Failed -> "Retry update"
    Updater.Phase.NeedsPermission -> "Allow & install"
}

/** Accent pill that starts the update – download fills its own track while it runs. */
@Composable
fun UpdatePill(modifier: Modifier = Modifier) {
    // Returns early, drawing nothing, while no release is available.
    val release = Updater.available.value ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val phase = Updater.phase.value
    // Only these two phases count as busy: they dim the pill's background, show the fill bar and
    // append a percentage.
    val busy = phase == Updater.Phase.Downloading || phase == Updater.Phase.Verifying
    val fraction = Updater.progress.floatValue

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(CircleShape)
            .background(Brand.accent.copy(alpha = if (busy) 0.35f else 1f))
            .tap {
                haptics.tick()
                // The scope comes from rememberCoroutineScope, so a running start is cancelled if
                // the pill leaves composition.
                scope.launch { Updater.start(ctx) }
            },
        contentAlignment = Alignment.Center
    ) {
        if (busy) {
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .fillMaxWidth(fraction.coerceIn(0.02f, 1f))
                    .background(Brand.accent)
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Lucide("download", 16.dp, Color.White)
            Spacer(Modifier.width(8.dp))
            val text = label(phase).let {
                // Phase Downloading with fraction 0.537 gives "Updating 53%", since toInt
                // truncates.
                if (busy) "$it ${(fraction * 100).toInt()}%" else it
            }
            Text(text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/** Card showing the available update with its notes and any error. */
@Composable
fun UpdateCard() {
    // The card is hidden when no release is available, the same rule the pill applies.
    val release = Updater.available.value ?: return
    val error = Updater.error.value
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.surface2)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            "Sanity ${release.versionName} is ready",
            color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
        )
        // Blank notes are skipped, and long notes are cut to six lines.
        if (release.notes.isNotBlank()) {
            Text(release.notes, color = Brand.muted, fontSize = 13.sp, maxLines = 6)
        }
        if (error != null) {
            Text(error, color = Color(0xFFE5484D), fontSize = 12.sp)
        }
        // The pill checks availability again, and that check passes here because the card has
        // already returned when no release exists.
        UpdatePill(Modifier.padding(top = 4.dp))
    }
}
