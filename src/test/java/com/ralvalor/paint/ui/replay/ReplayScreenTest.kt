/*
 * Creates a canvas through the UI, draws two strokes, backs out and saves, then plays the
 * document's Replay from the gallery. At each stroke's sample point the replay must show white
 * before playing, the stroke's colour once playback stops, white after seeking to 0 and the colour
 * again after seeking to 1. The document is then reopened and a third stroke drawn. After a second
 * save, all three strokes must replay.
 */
package com.ralvalor.paint.ui.replay

import android.graphics.Bitmap
import android.graphics.Color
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
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.seekReplay
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import com.ralvalor.paint.ui.painting.drawLine
import com.ralvalor.paint.ui.painting.ownApplication
import com.ralvalor.paint.ui.painting.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * A canvas drawn in the app records itself: saved on leaving, Replay from the gallery plays its
 * strokes onto a blank canvas; reopened, drawn on and saved again, it replays all of them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ReplayScreenTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Resolved on first use inside a test, after the rule has started the activity.
     */
    private val vm by lazy { ViewModelProvider(compose.activity)[PaintViewModel::class.java] }

    /** Draws a line [dy] px below the view's centre and returns the layer's (x, y, pixel) on it. */
    private fun stroke(dy: Float): Triple<Int, Int, Int> {
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!, dy) }
        compose.settle(vm)
        val w = RalvalorCoreBridge.canvasWidth(); val h = RalvalorCoreBridge.canvasHeight()
        val layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        RalvalorCoreBridge.renderLayerCanvas(RalvalorCoreBridge.currentLayerIndex(), layer)
        val x = w / 2
        // The centre column of the current layer is scanned for every painted row.
        val ys = (0 until h).filter { layer.getPixel(x, it) != 0 }
        // One row in from the stroke's outer edge: the top row for a stroke above the centre, the
        // bottom row for one below. For dy = 0, rows more than 20 px above the middle are skipped,
        // so the stroke drawn above the centre earlier is passed over.
        val y = if (dy < 0) ys.first() + 1 else if (dy > 0) ys.last() - 1 else ys.first { it > h / 2 - 20 } + 1
        return Triple(x, y, layer.getPixel(x, y))
    }

    private fun saveAndReplay(strokes: List<Triple<Int, Int, Int>>) {
        // Leaving the painting page asks whether to save, and "Save" is the answer.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); vm.currentPage == Page.HOME }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(vm.docName).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(vm.docName).performTouchInput { longClick() }
        compose.onNodeWithText("Replay").performClick()
        compose.waitForIdle()
        assertEquals(Page.REPLAY, vm.currentPage)

        val frame = Bitmap.createBitmap(RalvalorCoreBridge.canvasWidth(), RalvalorCoreBridge.canvasHeight(), Bitmap.Config.ARGB_8888)
        // Each call renders the replay's composite into the same bitmap and reads the pixel at
        // each stroke's sample point.
        fun pixels() = frame.also { RalvalorCoreBridge.renderToBuffer(it, true, null) }.let { f -> strokes.map { f.getPixel(it.first, it.second) } }
        assertEquals(strokes.map { Color.WHITE }, pixels())
        compose.onNodeWithContentDescription("Play").performClick()
        // idleFor advances Robolectric's clock by 100 ms per poll so timed playback frames run,
        // until the session reports it has stopped.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); !vm.replaySession!!.isPlaying }
        assertEquals(strokes.map { it.third }, pixels())
        fun seek(fraction: Float) {
            vm.seekReplay(fraction)
            // Seeking is asynchronous. It has taken effect once appliedSeekGen has caught up with
            // seekGen.
            compose.waitUntil(5_000) { vm.replaySession!!.run { appliedSeekGen == seekGen } }
        }
        seek(0f)
        assertEquals(strokes.map { Color.WHITE }, pixels())
        seek(1f)
        assertEquals(strokes.map { it.third }, pixels())

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        assertEquals(Page.HOME, vm.currentPage)
        // Leaving the replay page drops the session.
        assertNull(vm.replaySession)
    }

    @Test
    fun drawnCanvasReplaysItsStrokesAlsoAfterReopening() {
        compose.onNodeWithContentDescription("New canvas").performClick()
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
        val first = listOf(stroke(-60f), stroke(60f))
        saveAndReplay(first)

        // A plain tap on the gallery entry reopens the document for painting, with its earlier
        // strokes kept.
        compose.onNodeWithText(vm.docName).performClick()
        compose.settle(vm)
        saveAndReplay(first + stroke(0f))
    }
}
