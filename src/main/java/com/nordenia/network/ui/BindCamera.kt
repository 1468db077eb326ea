package com.nordenia.network.ui

import android.content.Context
import android.util.Range
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * (Re)binds the camera to the lifecycle with a Preview and the given VideoCapture use case.
 */
internal fun bindCamera(
    ctx: Context,
    granted: MutableState<Boolean>,
    hasFront: MutableState<Boolean>,
    hasBack: MutableState<Boolean>,
    front: MutableState<Boolean>,
    previewView: PreviewView,
    owner: LifecycleOwner,
    videoCapture: VideoCapture<Recorder>,
    cam: MutableState<Camera?>,
    hasFlash: MutableState<Boolean>,
    torch: MutableState<Boolean>,
    boundTick: MutableIntState,
    message: MutableState<String?>,
) {
    if (!granted.value) return
    val providerFuture = ProcessCameraProvider.getInstance(ctx)
    providerFuture.addListener({
        // The listener runs on the main executor after the future completes, so get() does not
        // block and the state writes happen on the main thread.
        val provider = providerFuture.get()
        // Re-derive availability; if the selected lens is absent, fall back to what exists.
        hasFront.value = runCatching { provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) }.getOrDefault(false)
        hasBack.value = runCatching { provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) }.getOrDefault(false)
        // A front request uses front if it exists or if there is no back camera. A back request
        // uses front only when no back camera exists.
        val wantFront = if (front.value) hasFront.value || !hasBack.value else !hasBack.value
        val selector = if (wantFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

        // Frame-rate range for the chosen camera; null if it can't be determined.
        val fpsRange = runCatching {
            // first() throws when no camera matches; runCatching turns that into null so the
            // preview keeps default frame rates.
            lowLightFps(selector.filter(provider.availableCameraInfos).first())
        }.getOrNull()
        val preview = Preview.Builder()
            .apply { if (fpsRange != null) applyFps(fpsRange) }
            .build()
                .apply { setSurfaceProvider(previewView.surfaceProvider) }

        runCatching {
            // Clear earlier bindings so a lens switch rebinds cleanly.
            provider.unbindAll()
            val c = provider.bindToLifecycle(owner, selector, preview, videoCapture)
            cam.value = c
            // The torch is offered only on the back camera, and it is switched off whenever no
            // flash is offered.
            hasFlash.value = c.cameraInfo.hasFlashUnit() && !wantFront
            if (!hasFlash.value) torch.value = false
            // Front camera: raise exposure compensation by about one EV, clamped to the
            // supported range (skipped if compensation is unsupported).
            if (wantFront) {
                val expo = c.cameraInfo.exposureState
                if (expo.isExposureCompensationSupported) {
                    val step = expo.exposureCompensationStep.toFloat()
                    // Example: step 1/2 gives 2 indices, which is 1 EV. Step 2 gives 0, which is
                    // raised to 1.
                    val ev1 = if (step > 0f) (1f / step).toInt().coerceAtLeast(1) else 0 // ~1.0 EV
                    val target = ev1.coerceIn(
                        expo.exposureCompensationRange.lower,
                        expo.exposureCompensationRange.upper,
                    )
                    // Index 0 is no compensation, so no call is made.
                    if (target != 0) c.cameraControl.setExposureCompensationIndex(target)
                }
            }
            // Bumped on each successful bind so observers can react to a fresh camera.
            boundTick.value += 1
            message.value = null
        }.onFailure { message.value = "Camera not available on this device." }
    }, ContextCompat.getMainExecutor(ctx))
}

/**
 * The frame-rate range that lets the camera slow down in low light: of the ranges the camera
 * offers that reach 30 fps, the one with the lowest floor; null when it offers none.
 */
internal fun lowLightFps(cameraInfo: CameraInfo): Range<Int>? =
    cameraInfo.supportedFrameRateRanges.filter { it.upper == 30 }.minByOrNull { it.lower }

/** Asks the preview (and with it the whole session) for [range] frames per second. */
internal fun Preview.Builder.applyFps(range: Range<Int>): Preview.Builder = setTargetFrameRate(range)
