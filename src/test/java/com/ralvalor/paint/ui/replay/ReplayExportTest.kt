/*
 * Records one blue stroke, stores it as a project in the app's project folder next to a white 200
 * x 100 document, then opens that project's Replay from the gallery and presses Export. The test
 * answers the export's document request with a file in the cache. It waits until that file has
 * bytes and no cache entry with "_replay_" in its name is left. Then it reads the GIF back with
 * ImageIO and checks its last frame: blue on the stroke's line, white 40 px above it.
 */
package com.ralvalor.paint.ui.replay

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintRecorder
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.core.refreshProjects
import com.ralvalor.paint.ui.painting.ownApplication
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

/** Export on the replay page writes the replay as a GIF into the file picked; its last frame shows the stroke. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ReplayExportTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun exportWritesTheReplayGif() {
        // The recording holds a single blue stroke along y = 50, from x 10 to x 190.
        val recorder = PaintRecorder().apply {
            start(); strokeBegin(10f, 50f, 1f, Color.BLUE, 12f, 0); strokeMove(190f, 50f, 1f); strokeEnd()
        }
        RalvalorCoreBridge.newDocument(200, 100, Color.WHITE)
        // What the painting page's brush left in the engine does not change the replayed stroke.
        RalvalorCoreBridge.setBrushOpacity(0.4)
        val vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        // The recording is encoded for a 200 x 100 canvas and written as "Film.revp", so the
        // gallery lists it as "Film" once refreshProjects has run.
        RalvalorCoreBridge.saveRevp(File(projectDir(vm), "Film.revp").absolutePath, "{}", recorder.encode(200, 100))
        refreshProjects(vm)
        // Robolectric's main looper runs posted work only when it is idled, so each poll idles it
        // before looking for the gallery entry.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("Film").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Film").performTouchInput { longClick() }
        compose.onNodeWithText("Replay").performClick()
        compose.waitForIdle()

        compose.onNodeWithContentDescription("Export").performClick()
        val out = File(compose.activity.cacheDir, "picked.gif")
        // Robolectric records the activity launched for the file picker instead of showing it, and
        // receiveResult replies as if the user had picked the file.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        // The short sleep gives the export's background work time to run between polls.
        compose.waitUntil(10_000) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); out.length() > 0 && compose.activity.cacheDir.list()!!.none { "_replay_" in it } }

        val reader = ImageIO.getImageReadersByFormatName("gif").next().apply { input = ImageIO.createImageInputStream(out) }
        // Passing true to getNumImages makes the reader scan the whole stream, so the last index
        // is the final frame.
        val last = reader.read(reader.getNumImages(true) - 1)
        // The mask drops alpha. Pixel (100, 50) lies on the stroke's line.
        assertEquals(0x0000FF, last.getRGB(100, 50) and 0xFFFFFF)
        assertEquals(0xFFFFFF, last.getRGB(100, 10) and 0xFFFFFF)
    }
}
