package com.nordenia.network

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import com.nordenia.network.data.Uploads
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 27–29: recording a take, posting it, sending it into a DM thread. */
@Config(qualifiers = "w400dp-h860dp")
class RecorderTest : AppTest() {
    private fun println(s: Any?) = File("/tmp/rec/log.txt").appendText(s.toString() + "\n")
    private fun dump() = ui.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(ui.onAllNodes(isRoot())[it].printToString()) }
    private fun <T> debug(block: () -> T): T = try { block() } catch (e: Throwable) { dump(); throw e }

    @Test fun probe() = debug {
        val me = account("rae")
        signIn(me)
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        launch()
        tapText("Share experience")
        tapText("Record")
        waitForText("Stop")
        File(app.cacheDir, "rec-piece-0.mp4").writeBytes(ByteArray(3000) { it.toByte() })
        ui.mainClock.advanceTimeBy(3_000)
        waitForText("0:03")
        dump()
        tapIcon("pause-fill")
        waitForIcon("Resume")
        dump()
        tapIcon("Resume")
        File(app.cacheDir, "rec-piece-1.mp4").writeBytes(ByteArray(2000) { (it * 3).toByte() })
        ui.mainClock.advanceTimeBy(2_000)
        tapText("Stop")
        ui.waitUntil(15_000) { ui.onAllNodesWithText("Share experience").fetchSemanticsNodes().size == 2 }
        dump()
        println("FILES " + app.cacheDir.listFiles()!!.joinToString { it.name + ":" + it.length() })
        tapText("Share experience")
        ui.waitUntil(15_000) { Uploads.items.value.isNotEmpty() }
        println("ITEMS " + Uploads.items.value + " " + File(Uploads.items.value.first().file).length())
        dump()
    }
}
