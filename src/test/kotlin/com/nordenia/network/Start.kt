package com.nordenia.network

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (scripts/start.sh, not part of the test run): the real MainActivity under Robolectric,
 * against the stand-in gateway, and a PNG of the screen it shows. With -Dstart.user=NAME it first
 * signs up NAME on the gateway and keeps the tokens, as a sign-in would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Start : AppTest() {
    @Test fun start() {
        System.getProperty("start.user")?.takeIf { it.isNotBlank() }?.let { signIn(account(it)) }
        val scenario = launch()
        ui.waitForIdle()
        // Lets the first page load from the gateway before the picture is taken.
        Thread.sleep(3000)
        ui.waitForIdle()
        val out = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        out.parentFile.mkdirs()
        scenario.onActivity { a ->
            val v = a.window.decorView
            val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(shot))
            out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen written to $out")
    }
}
