/*
 * Builds the composable body of the record screen from state holders the caller owns. It reads
 * those states to choose what to draw, and its tap handlers write them back, so each change
 * recomposes the same tree. The video area switches between an ExoPlayer replay, the shared camera
 * PreviewView and a permission notice. Below it, a caption band handles torch, timer and flip, and
 * a control row drives the take. The branches test three states: recording, paused and file.
 * Starting and finishing pieces is handed to startPiece and finishRecording, and a finished take
 * goes either to onClip or to Uploads.
 */
package com.nordenia.network.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.nordenia.network.R
import com.nordenia.network.data.Uploads
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Body of the studio shell on the record screen: the viewfinder or the replay,
// the caption band with torch, timer and flip, and the control row below.
internal fun recordScreenBoxContent(
    player: ExoPlayer,
    previewView: PreviewView,
    scope: CoroutineScope,
    chunks: MutableList<File>,
    playing: MutableState<Boolean>,
    granted: MutableState<Boolean>,
    message: MutableState<String?>,
    recording: MutableState<Recording?>,
    file: MutableState<File?>,
    paused: MutableState<Boolean>,
    cue: MutableState<Boolean?>,
    cueN: MutableIntState,
    haptic: Haptics,
    canFlip: Boolean,
    hasFlash: MutableState<Boolean>,
    torch: MutableState<Boolean>,
    elapsed: MutableIntState,
    flipAfterStop: MutableState<Boolean>,
    front: MutableState<Boolean>,
    ctx: Context,
    videoCapture: VideoCapture<Recorder>,
    onClip: ((File, Double, (String?) -> Unit) -> Unit)?,
    relatedToPostId: String?,
    clubId: String?,
    onPosted: () -> Unit,
    reviewAfterStop: MutableState<Boolean>,
    armNext: MutableState<Boolean>,
): @Composable BoxScope.(PaddingValues) -> Unit = { _ ->
    Column(
        Modifier
            .fillMaxSize()
            .padding(
                top = headerHeight + feedVideoTopGap,
                bottom = navHeight,
            ),
    ) {
        // Video area: replay while playing, otherwise the live camera preview
        // (or a notice when permissions are missing).
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = feedVideoSide)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Black),
        ) {
            // playing is checked before granted, so the replay is shown even when permissions are
            // missing.
            if (playing.value) {
                // The PlayerView is inflated once. update reattaches the shared player on every
                // recomposition, and onRelease detaches it when the view leaves composition, so
                // the view does not keep the player.
                AndroidView(
                    factory = { c ->
                        (LayoutInflater.from(c)
                            .inflate(
                                R.layout.sanity_player,
                                null
                            ) as PlayerView).apply {
                            // Built-in controls are hidden because taps on the video go to the
                            // gesture layer drawn above.
                            useController = false
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.player = null },
                    update = { it.player = player },
                )
            } else if (granted.value) {
                // factory hands back the caller's own previewView instance rather than a new one,
                // so whatever binds the camera to it keeps working.
                AndroidView(
                    factory = { previewView },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Shown only when not playing and not granted.
                Text(
                    "Camera and microphone access is needed to record.",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp),
                )
            }
            // Drawn after the video so the pill sits on top of it; a null message draws nothing.
            message.value?.let { m ->
                Text(
                    m,
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 24.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.5f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
            // One gesture layer over the whole video.
            Box(
                Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = "Replay" }
                    .pointerInput(
                        playing.value, recording.value, file.value, paused.value,
                    ) {
                        // The pointerInput keys restart this gesture block whenever playing,
                        // recording, file or paused changes. cue, cueN and chunks are passed as
                        // holders and are read as they change, without a restart.
                        recordScreenTaps(player, recording, playing, cue, cueN, file, paused, scope, chunks)
                    },
            )
            // The cue is hidden while a segment is being written. A null cue hides it; true and
            // false choose between the two forms PlaybackCue receives.
            if (cue.value != null && recording.value == null) {
                PlaybackCue(cue.value == true, cueN.intValue)
            }
        }
        // Example: with recording null, file null and paused true, canUndo is true. With any
        // non-null recording, it is false whatever the other values are.
        val canUndo = recording.value == null && (file.value != null || paused.value)
        // A take is in progress: either being written or paused.
        val locked = recording.value != null || paused.value
        // Caption band: torch on the left, timer in the middle, camera flip on the right.
        Box(
            Modifier
                .fillMaxWidth()
                .height(captionBand)
                .padding(horizontal = 12.dp),
        ) {
            // Without flash the button is dimmed to 0.4 but stays in the layout; the tap handler
            // below ignores it.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(36.dp)
                    .alpha(if (hasFlash.value) 1f else 0.4f)
                    .tap {
                        if (!hasFlash.value) return@tap
                        haptic.tick()
                        // Only the state is flipped here; applying it to the camera is left to
                        // whatever observes torch.
                        torch.value = !torch.value
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The on icon needs both torch and hasFlash, so a torch flag left true on a camera
                // without flash shows as off.
                Lucide(
                    if (torch.value && hasFlash.value) "zap" else "zap-off",
                    18.dp,
                    if (torch.value && hasFlash.value) Brand.accent else Brand.text,
                )
            }
            Row(
                modifier = Modifier.align(Alignment.Center),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The red dot appears only while a segment is actively being written, not when
                // paused or idle.
                if (recording.value != null && !paused.value) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(RecordRed),
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // elapsed is split into whole minutes and a two-digit remainder: 75 shows as 1:15
                // and 5 as 0:05.
                Text(
                    text = "%d:%02d".format(elapsed.intValue / 60, elapsed.intValue % 60),
                    color = Brand.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(36.dp)
                    .alpha(if (canFlip) 1f else 0.4f)
                    .tap {
                        // The button stays visible but dimmed when flipping is not possible, and
                        // the tap does nothing.
                        if (!canFlip) return@tap
                        haptic.tick()
                        if (recording.value == null) {
                            // With no segment being written, the facing switches at once.
                            front.value = !front.value
                        } else {
                            // Mid-take: mark the flip for after the stop, resume a
                            // paused recording, then stop it.
                            flipAfterStop.value = true
                            if (paused.value) {
                                // The resume is wrapped in runCatching so that a failing resume
                                // does not prevent the stop below.
                                runCatching { recording.value?.resume() }
                            }
                            // flipAfterStop is already set at this point, so the flag is in place
                            // before the stop takes effect.
                            recording.value?.stop()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Lucide("refresh-cw", 18.dp, Brand.text)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reset: drop the take, its chunks and the timer.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .alpha(if (!canUndo) 0.35f else 1f)
                    .clip(CircleShape)
                    .background(Brand.surface2)
                    .tap {
                        // Undo does nothing while a segment is being written, or when there is
                        // neither a finished file nor a paused take.
                        if (!canUndo) return@tap
                        haptic.tick()
                        // The replay is stopped first, then the take's files are removed from
                        // disk.
                        player.pause()
                        playing.value = false
                        file.value?.delete()
                        file.value = null
                        // Every chunk file is deleted and the list is emptied, so the next take
                        // starts from no pieces.
                        chunks.forEach { it.delete() }
                        chunks.clear()
                        // With paused false and file null, locked and canUndo both turn false, and
                        // the row returns to Record with the timer at 0:00.
                        paused.value = false
                        elapsed.intValue = 0
                    },
                contentAlignment = Alignment.Center,
            ) {
                Lucide("rotate-ccw", 16.dp, Brand.text)
            }
            // This weighted spacer pushes the remaining buttons to the right edge.
            Spacer(Modifier.weight(1f))
            // Pause / resume while a take is in progress.
            if (file.value == null && locked) {
                // Shown only while a take is in progress and no finished file exists yet.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Brand.surface2)
                        .tap {
                            haptic.tick()
                            // Resuming starts a fresh piece after stopping the replay. It makes
                            // the same startPiece call as Record, except that the last argument is
                            // false.
                            if (paused.value) {
                                player.pause()
                                playing.value = false
                                startPiece(
                                    chunks, ctx, videoCapture, granted, recording,
                                    elapsed, file, paused, message, flipAfterStop,
                                    armNext, reviewAfterStop, scope, front, false,
                                )
                            } else {
                                // Pausing is a stop of the current segment, flagged by
                                // reviewAfterStop before stop is called.
                                reviewAfterStop.value = true
                                recording.value?.stop()
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // While paused, the button shows a red dot labelled Resume for accessibility;
                    // otherwise it shows the pause icon.
                    if (paused.value) Box(
                        Modifier
                            .semantics { contentDescription = "Resume" }
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(RecordRed),
                    )
                    else Lucide("pause-fill", 16.dp, Brand.text)
                }
                Spacer(Modifier.width(8.dp))
            }
            // A finished, idle take gets the send button; in every other case the Record/Stop
            // button takes its place.
            if (file.value != null && recording.value == null) {
                Row(
                    modifier = Modifier
                        .height(36.dp)
                        .clip(CircleShape)
                        .background(Brand.accent)
                        .tap {
                            // The file is captured here because both branches below may clear
                            // file.value.
                            val f = file.value ?: return@tap
                            player.pause()
                            playing.value = false
                            haptic.tick()
                            // With onClip, the file is cleared only on success, so after an error
                            // the take stays available to send again.
                            if (onClip != null) {
                                // A non-null result is an error message to show.
                                onClip(f, elapsed.intValue.toDouble()) { err ->
                                    if (err == null) {
                                        file.value = null
                                    } else {
                                        message.value = err
                                    }
                                }
                            } else {
                                // On the upload path, file is cleared at once. The clip is queued
                                // with elapsed as its duration in double form, together with the
                                // optional post and club ids, and onPosted then runs.
                                file.value = null
                                Uploads.enqueue(ctx, f, elapsed.intValue.toDouble(), relatedToPostId, clubId)
                                onPosted()
                            }
                        }
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label follows the path that the tap will take.
                    Text(
                        text = if (onClip != null) "Send" else "Share experience",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                Row(
                    modifier = Modifier
                        .height(36.dp)
                        .clip(CircleShape)
                        .background(RecordRed)
                        .tap {
                            // Without permission the button is inert, though it stays drawn.
                            if (!granted.value) return@tap
                            haptic.tick()
                            // During a take the button finishes it; otherwise it starts a new
                            // piece with true as the last argument.
                            if (locked) {
                                finishRecording(
                                    flipAfterStop, reviewAfterStop, player, chunks,
                                    scope, playing, recording, file, ctx, paused,
                                )
                            } else {
                                startPiece(
                                    chunks, ctx, videoCapture, granted, recording,
                                    elapsed, file, paused, message, flipAfterStop,
                                    armNext, reviewAfterStop, scope, front, true,
                                )
                            }
                        }
                        .padding(horizontal = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label follows locked, matching the branch that a tap takes.
                    Text(
                        text = if (locked) "Stop" else "Record",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
