/*
 * Runs the profile-photo camera through shared state. The shutter writes the preview's current
 * frame to a cache file, stores its path in confirmOut and sets confirmPhoto, which swaps the live
 * preview for that file; Retake clears both to go back to the preview. The camera is bound inside
 * an effect keyed on the permission flag, so granting access binds it again. The root box hands
 * every gesture to confirmHoldGesture along with hold, and each IconCircle passes its presses to
 * onIconCirclePress. Close, or an upload that leaves no note, clears the caller's shooting flag.
 */
package com.nordenia.network.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.drawToBitmap
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.launch

/**
 * The camera for a new profile photo: the front camera's preview with a shutter, then the shot
 * to use or retake. A tap outside the buttons closes it. Using the shot shows it at once
 * ([SanityPhoto]) and uploads it as the avatar; a failed upload takes the local copy back.
 */
@Composable
internal fun AvatarCamera(shooting: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Shared by the root box's gesture handler and every IconCircle except Close, which passes
    // null instead.
    val hold = remember { mutableStateOf(false) }
    val confirmPhoto = remember { mutableStateOf(false) }
    // Absolute path of the latest shot. The confirm view shows only while this is non-null and
    // confirmPhoto is true, so both must be set together and cleared together.
    val confirmOut = remember { mutableStateOf<String?>(null) }
    // A non-null value after saveAvatarImage returns is read as a failed upload. It also takes
    // first place in the text shown under the preview.
    val note = remember { mutableStateOf<String?>(null) }
    // Starts from the current permission check and is replaced by the launcher's result.
    val granted = remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted.value = it }
    val previewView = remember { PreviewView(ctx) }
    val videoCapture = remember { VideoCapture.withOutput(Recorder.Builder().build()) }
    val hasFront = remember { mutableStateOf(false) }
    val hasBack = remember { mutableStateOf(false) }
    val front = remember { mutableStateOf(true) }
    val cam = remember { mutableStateOf<Camera?>(null) }
    val hasFlash = remember { mutableStateOf(false) }
    val torch = remember { mutableStateOf(false) }
    val boundTick = remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf<String?>(null) }

    // Asks only when access is missing on entry. A denial leaves granted false, so the shutter
    // returns early and the access prompt text shows.
    LaunchedEffect(Unit) { if (!granted.value) ask.launch(Manifest.permission.CAMERA) }
    // Because the key is granted, a new permission result disposes the old effect and calls
    // bindCamera again with the new value.
    DisposableEffect(granted.value) {
        bindCamera(ctx, granted, hasFront, hasBack, front, previewView, owner, videoCapture, cam, hasFlash, torch, boundTick, message)
        AvatarCameraDisposable(this, ProcessCameraProvider.getInstance(ctx))
    }

    // Keyed on Unit, so the handler is installed only once. It receives the MutableState objects
    // rather than their values, so later changes still reach it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { awaitEachGesture { confirmHoldGesture(hold, confirmPhoto, shooting, confirmOut) } }
            .padding(top = headerHeight, bottom = navHeight),
    ) {
        val out = confirmOut.value
        if (confirmPhoto.value && out != null) {
            AsyncImage(File(out), "Your new photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Order of precedence: note, then message, then the permission prompt. For example,
            // with access denied and neither note nor message set, the prompt shows.
            val shown = note.value ?: message.value ?: if (!granted.value) "Camera access is needed to take a photo." else null
            shown?.let { Text(it, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(bottom = 12.dp)) }
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                // Close takes no hold, so pressing it is handled without touching the shared flag.
                IconCircle("x", "Close", null) { shooting.value = false }
                if (confirmPhoto.value && out != null) {
                    IconCircle("rotate-ccw", "Retake", hold) { confirmPhoto.value = false; confirmOut.value = null }
                    IconCircle("check", "Use photo", hold) {
                        // The local save runs before the upload. The note is reset first, so a
                        // note left from an earlier failed try is not mistaken for this upload's
                        // result.
                        scope.launch {
                            val file = File(out)
                            SanityPhoto.save(ctx, file)
                            note.value = null
                            saveAvatarImage(file, note)
                            // On a failure the local copy is cleared and the camera stays open
                            // with the note shown; only a success bumps Session.revision and
                            // closes.
                            if (note.value != null) SanityPhoto.clear(ctx)
                            else { Session.revision++; shooting.value = false }
                        }
                    }
                } else {
                    IconCircle("camera", "Take photo", hold) {
                        // Shooting waits for camera access.
                        if (!granted.value) return@IconCircle
                        // Before the preview's first frame it gives no bitmap; the view is drawn instead.
                        val shot = previewView.bitmap ?: previewView.drawToBitmap()
                        // Always the same name, so each shot overwrites the previous one in the
                        // cache directory.
                        val file = File(ctx.cacheDir, "avatar-shot.jpg")
                        // JPEG at quality 90; use closes the stream even if compress throws.
                        file.outputStream().use { shot.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                        confirmOut.value = file.absolutePath
                        confirmPhoto.value = true
                    }
                }
            }
        }
    }
}

/** A round icon button named [label]; a press sets [hold] so the camera's outside tap doesn't close it. */
@Composable
private fun IconCircle(icon: String, label: String, hold: MutableState<Boolean>?, onClick: () -> Unit) {
    // Switches the circle to the accent colour while true; only onIconCirclePress is handed this
    // state.
    val pressed = remember { mutableStateOf(false) }
    // The pointerInput block is keyed only on hold, so it reads onClick through this updated state
    // to call the latest lambda rather than the first one.
    val click = rememberUpdatedState(onClick)
    // The semantics click calls the same handler directly, so accessibility services can activate
    // the button without going through the press handling.
    Box(
        Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(if (pressed.value) Brand.accent else Color.White)
            .semantics { contentDescription = label; onClick { click.value(); true } }
            .pointerInput(hold) { detectTapGestures(onPress = { onIconCirclePress(hold, pressed, click, it) }) },
        contentAlignment = Alignment.Center,
    ) {
        Lucide(icon, 22.dp, Color.Black)
    }
}
