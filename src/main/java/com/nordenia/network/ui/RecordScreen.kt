package com.nordenia.network.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The red of the record button, the live dot and the resume dot. */
val RecordRed = Color(0xFFE5484D)

/**
 * The recorder: the camera preview, a take made of pieces (pause and resume, a lens flip
 * mid-take), torch, timer, reset and replay. The finished take is posted through Uploads (as a
 * reply to [relatedToPostId], into [clubId]) and [onDone] follows; with [sendVideo] (a DM thread
 * beneath) it is handed to the thread instead.
 */
@Composable
fun RecordScreen(
    onTab: (NavTab) -> Unit,
    onBack: () -> Unit,
    onDone: () -> Unit,
    relatedToPostId: String?,
    clubId: String?,
    onAbandon: () -> Unit,
    sendVideo: ((File, Double, (String?) -> Unit) -> Unit)?,
) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val haptic = rememberHaptics()
    val allowed = { listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED } }
    val granted = remember { mutableStateOf(allowed()) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted.value = allowed() }
    val previewView = remember { PreviewView(ctx) }
    val videoCapture = remember { VideoCapture.withOutput(Recorder.Builder().build()) }
    val player = remember { ExoPlayer.Builder(ctx).build() }
    val chunks = remember { mutableListOf<File>() }
    val playing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    val file = remember { mutableStateOf<File?>(null) }
    val paused = remember { mutableStateOf(false) }
    val cue = remember { mutableStateOf<Boolean?>(null) }
    val cueN = remember { mutableIntStateOf(0) }
    val hasFront = remember { mutableStateOf(false) }
    val hasBack = remember { mutableStateOf(false) }
    val front = remember { mutableStateOf(true) }
    val cam = remember { mutableStateOf<Camera?>(null) }
    val hasFlash = remember { mutableStateOf(false) }
    val torch = remember { mutableStateOf(false) }
    val boundTick = remember { mutableIntStateOf(0) }
    val elapsed = remember { mutableIntStateOf(0) }
    val flipAfterStop = remember { mutableStateOf(false) }
    val reviewAfterStop = remember { mutableStateOf(false) }
    val armNext = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { if (!granted.value) ask.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) }
    // Bound again once access is granted and on every lens change.
    LaunchedEffect(granted.value, front.value) {
        bindCamera(ctx, granted, hasFront, hasBack, front, previewView, owner, videoCapture, cam, hasFlash, torch, boundTick, message)
    }
    // Leaving the recorder lets go of the camera.
    DisposableEffect(Unit) {
        val provider = ProcessCameraProvider.getInstance(ctx)
        onDispose { provider.addListener({ runCatching { provider.get().unbindAll() } }, ContextCompat.getMainExecutor(ctx)) }
    }
    LaunchedEffect(cam.value, torch.value) { if (hasFlash.value) cam.value?.cameraControl?.enableTorch(torch.value) }
    // The timer counts whole seconds while a piece is being written.
    LaunchedEffect(recording.value) {
        while (recording.value != null) {
            delay(1000)
            elapsed.intValue++
        }
    }
    // After a piece has ended: a pause replays the take so far.
    LaunchedEffect(recording.value) {
        StopHandler(recording.value == null, haptic, player, chunks, playing, flipAfterStop, reviewAfterStop, boundTick)()
    }
    // A flip asked for mid-take turns the lens once the piece is in; the next piece starts as soon
    // as the camera is bound again.
    LaunchedEffect(recording.value) {
        if (recording.value == null && flipAfterStop.value) {
            flipAfterStop.value = false
            armNext.value = true
            front.value = !front.value
        }
    }
    LaunchedEffect(boundTick.intValue) {
        if (armNext.value) {
            startPiece(
                chunks, ctx, videoCapture, granted, recording,
                elapsed, file, paused, message, flipAfterStop,
                armNext, reviewAfterStop, scope, front, false,
            )
        }
    }
    // The replay holds the finished take.
    LaunchedEffect(file.value) {
        file.value?.let {
            player.setMediaItem(MediaItem.fromUri(Uri.fromFile(it)))
            player.prepare()
        }
    }
    DisposableEffect(player) {
        // At the end the replay gives way to the camera, ready to play again from the start.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState != Player.STATE_ENDED) return
                player.pause()
                player.seekToDefaultPosition(0)
                playing.value = false
            }
        }
        player.addListener(listener)
        RecordScreenDisposable(player, listener, recording)
    }

    StudioShell(
        NavTab.Record, onTab,
        menuEnd = { RecordScreenCloseButton(player, chunks, scope, ctx, onBack, flipAfterStop, reviewAfterStop, playing, recording, file, paused) },
        onLogoTap = onAbandon,
        content = recordScreenBoxContent(
            player, previewView, scope, chunks, playing, granted, message, recording, file, paused,
            cue, cueN, haptic, hasFront.value && hasBack.value, hasFlash, torch, elapsed, flipAfterStop,
            front, ctx, videoCapture, sendVideo, relatedToPostId, clubId, onDone, reviewAfterStop, armNext,
        ),
    )
}

/**
 * Starts writing the next piece of the take, camera and microphone, into a cache file; its
 * events go to [PieceEventListener]. [first] starts a new take: the pieces, the finished file
 * and the timer go first.
 */
@SuppressLint("MissingPermission")
internal fun startPiece(
    chunks: MutableList<File>,
    ctx: Context,
    videoCapture: VideoCapture<Recorder>,
    granted: MutableState<Boolean>,
    recording: MutableState<Recording?>,
    elapsed: MutableIntState,
    file: MutableState<File?>,
    paused: MutableState<Boolean>,
    message: MutableState<String?>,
    flipAfterStop: MutableState<Boolean>,
    armNext: MutableState<Boolean>,
    reviewAfterStop: MutableState<Boolean>,
    scope: CoroutineScope,
    front: MutableState<Boolean>,
    first: Boolean,
) {
    // Recording needs camera and microphone access.
    if (!granted.value) return
    if (first) {
        chunks.clear()
        file.value = null
        elapsed.intValue = 0
    }
    armNext.value = false
    flipAfterStop.value = false
    reviewAfterStop.value = false
    // Pieces are numbered in take order; what an earlier take left under the name goes first.
    val out = File(ctx.cacheDir, "rec-piece-${chunks.size}.mp4").apply { delete() }
    runCatching {
        recording.value = videoCapture.output
            .prepareRecording(ctx, FileOutputOptions.Builder(out).build())
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(ctx), PieceEventListener(chunks, out, recording, paused, flipAfterStop, reviewAfterStop, message))
        paused.value = false
    }.onFailure {
        // Without a new piece (the flipped lens may not record) the take so far becomes one file.
        if (chunks.isEmpty()) message.value = "Couldn't start recording."
        else scope.launch { startPieceJoin(chunks, ctx, message, paused, file) }
    }
}

/**
 * A piece's events. Once it ends, a piece that holds data joins the take (some errors, a lost
 * camera or a size limit, still leave a playable file) and an empty one is dropped with a note;
 * the take stays open when a pause or a flip stopped it.
 */
internal fun handleRecordEvent(
    chunks: MutableList<File>,
    file: File,
    recording: MutableState<Recording?>,
    paused: MutableState<Boolean>,
    flipAfterStop: MutableState<Boolean>,
    reviewAfterStop: MutableState<Boolean>,
    status: MutableState<String?>,
    event: VideoRecordEvent,
) {
    if (event !is VideoRecordEvent.Finalize) return
    if (file.length() > 0) {
        chunks.add(file)
    } else {
        file.delete()
        status.value = "Couldn't record that piece."
    }
    recording.value = null
    paused.value = flipAfterStop.value || reviewAfterStop.value
}

/**
 * Runs once a piece has ended ([stopped]): after a pause the pieces so far play for review,
 * unless a lens flip is waiting to go on recording.
 */
internal fun handleStop(
    stopped: Boolean,
    haptics: Haptics,
    player: ExoPlayer?,
    chunks: MutableList<File>,
    playing: MutableState<Boolean>,
    flipAfterStop: MutableState<Boolean>,
    reviewAfterStop: MutableState<Boolean>,
    boundTick: MutableIntState,
) {
    if (!stopped || flipAfterStop.value || !reviewAfterStop.value) return
    reviewAfterStop.value = false
    if (player == null || chunks.isEmpty()) return
    haptics.tick()
    player.setMediaItems(chunks.map { MediaItem.fromUri(Uri.fromFile(it)) })
    player.prepare()
    player.play()
    playing.value = true
}

/**
 * Ends the take: a piece still being written is stopped (as a plain stop, neither flip nor
 * review), and once it is in, every piece is joined into the finished file.
 */
internal fun finishRecording(
    flipAfterStop: MutableState<Boolean>,
    reviewAfterStop: MutableState<Boolean>,
    player: ExoPlayer?,
    chunks: MutableList<File>,
    scope: CoroutineScope,
    playing: MutableState<Boolean>,
    recording: MutableState<Recording?>,
    file: MutableState<File?>,
    ctx: Context,
    paused: MutableState<Boolean>,
) {
    flipAfterStop.value = false
    reviewAfterStop.value = false
    player?.pause()
    playing.value = false
    recording.value?.stop()
    scope.launch {
        // The stopped piece is in once its last event has cleared recording.
        snapshotFlow { recording.value }.first { it == null }
        // If joining fails, the last piece stands for the take.
        val joined = if (chunks.isEmpty()) null
        else runCatching { withContext(Dispatchers.IO) { joinFinishedFile(chunks, ctx) } }.getOrElse { chunks.last() }
        chunks.clear()
        paused.value = false
        file.value = joined
    }
}

/** Plays the finished file, or else the paused pieces one after another. */
internal fun playBack(
    scope: CoroutineScope,
    file: MutableState<File?>,
    chunks: MutableList<File>,
    player: ExoPlayer,
    playing: MutableState<Boolean>,
) {
    val items = file.value?.let { listOf(it) } ?: chunks.toList()
    if (items.isEmpty()) return
    player.setMediaItems(items.map { MediaItem.fromUri(Uri.fromFile(it)) })
    player.prepare()
    player.play()
    playing.value = true
}

/**
 * Writes [pieces] one after another into [out] as one MP4, each piece's samples shifted to start
 * just after the one before, and returns [out]. A single piece is the take as it is.
 */
internal fun joinMp4(pieces: List<File>, out: File): File {
    if (pieces.size == 1) return pieces[0].copyTo(out, overwrite = true)
    val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    // One output track per kind ("video", "audio"), in the format the first piece gives it.
    val tracks = HashMap<String, Int>()
    val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
    val info = MediaCodec.BufferInfo()
    var offsetUs = 0L
    var started = false
    try {
        for (piece in pieces) {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(piece.path)
                val map = HashMap<Int, Int>()
                for (i in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(i)
                    val kind = format.getString(MediaFormat.KEY_MIME).orEmpty().substringBefore('/')
                    if (!started && kind !in tracks) {
                        // The camera's rotation travels as a hint on the whole file.
                        if (kind == "video" && format.containsKey(MediaFormat.KEY_ROTATION)) {
                            muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                        }
                        tracks[kind] = muxer.addTrack(format)
                    }
                    tracks[kind]?.let { map[i] = it; extractor.selectTrack(i) }
                }
                if (!started) {
                    muxer.start()
                    started = true
                }
                var endUs = offsetUs
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    val track = map[extractor.sampleTrackIndex]
                    if (track != null) {
                        val key = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                        info.set(0, size, offsetUs + extractor.sampleTime, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        muxer.writeSampleData(track, buffer, info)
                        endUs = maxOf(endUs, info.presentationTimeUs)
                    }
                    extractor.advance()
                }
                // The next piece starts one frame (1/30 s) after this one's last sample.
                offsetUs = endUs + 33_333
            } finally {
                extractor.release()
            }
        }
    } finally {
        if (started) muxer.stop()
        muxer.release()
    }
    return out
}

/**
 * The play or pause mark shown over a video after a tap; each new [cue] number shows it again
 * and lets it fade.
 */
@Composable
fun BoxScope.PlaybackCue(playing: Boolean, cue: Int) {
    val shown = remember(cue) { Animatable(1f) }
    LaunchedEffect(cue) { shown.animateTo(0f, tween(durationMillis = 500, delayMillis = 400)) }
    Box(
        Modifier
            .align(Alignment.Center)
            .size(56.dp)
            .alpha(shown.value)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        Lucide(if (playing) "play" else "pause", 22.dp, Color.White)
    }
}
