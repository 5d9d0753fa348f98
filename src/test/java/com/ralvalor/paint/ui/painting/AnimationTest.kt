package com.ralvalor.paint.ui.painting

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.AnimationExportOptions
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.animationImportSrt
import com.ralvalor.paint.core.exportAnimation
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.core.refreshProjects
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/** Animation from the start: an animated project opens with its timeline; frames, playback, timing, storyboard and export. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class AnimationTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm by lazy { ViewModelProvider(compose.activity)[PaintViewModel::class.java] }
    private val rows = intArrayOf(30, 50, 70)

    /** Opens an animated 200 x 100 project (its [animated] layers, "Layer 1" alone unless told) from the gallery and the timeline from the clock button. */
    private fun openAnimation(animated: List<Int> = listOf(1)) {
        RalvalorCoreBridge.newDocument(200, 100, Color.WHITE)
        animated.forEach { RalvalorCoreBridge.enableLayerAnimation(it) }
        RalvalorCoreBridge.saveRevp(File(projectDir(vm), "Walk.revp").absolutePath, "{}", ByteArray(0))
        refreshProjects(vm)
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("Walk").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Walk").performClick()
        compose.settle(vm)
        assertEquals(Page.PAINTING to true, vm.currentPage to vm.anim.enabled)
        compose.onNodeWithContentDescription("Expand timeline").performClick()
        compose.settle(vm)
    }

    /** One finger draws a horizontal line across the view at document row [docY]. */
    private fun lineAt(docY: Int) = compose.runOnUiThread {
        val view = CanvasTouchView.activeTouchView!!
        val s = view.canvasFitScale * view.canvasZoom
        val y = view.height / 2f + (docY - 50) * s
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, t, view.width / 2f - 60 * s, y)
        for (i in 1..6) touch(view, MotionEvent.ACTION_MOVE, t + i * 10, view.width / 2f + (i * 20 - 60) * s, y)
        touch(view, MotionEvent.ACTION_UP, t + 80, view.width / 2f + 60 * s, y)
    }

    /** Which of [rows] are drawn at the canvas's centre column, as the canvas shows it now. */
    private fun shownRows(): List<Int> {
        val b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        RalvalorCoreBridge.renderToBuffer(b, true, null)
        return rows.filter { b.getPixel(100, it) != Color.WHITE }
    }

    /** Three frames, each with its own line. */
    private fun drawThreeFrames() {
        lineAt(rows[0]); compose.settle(vm)
        for (r in rows.drop(1)) {
            compose.onNodeWithText("New keyframe").performClick(); compose.settle(vm)
            lineAt(r); compose.settle(vm)
        }
        assertEquals(listOf(0, 1, 2), vm.anim.keyframeCache[1])
    }

    @Test
    fun expandedTimelineDrawsItsRulerAlsoScrolled() {
        openAnimation()
        com.ralvalor.paint.screenshot(compose.activity, File("target/screens/timeline.png"))
        // A sideways drag on the layer's track scrolls the frames; the ruler is drawn again.
        compose.onRoot().performTouchInput { swipe(Offset(1000f, 734f), Offset(100f, 734f)) }
        compose.settle(vm)
        assertTrue(vm.anim.scrollPx > 0f)
        com.ralvalor.paint.screenshot(compose.activity, File("target/screens/timeline-scrolled.png"))
        compose.onNodeWithText("New keyframe").performClick()
        compose.settle(vm)
    }

    @Test
    fun newKeyframeComesRightAfterTheFrameShown() {
        openAnimation()
        drawThreeFrames()
        // At frame 0 a blank frame goes in at 1, and the later frames move on by one.
        compose.runOnUiThread { com.ralvalor.paint.core.animationSeek(vm, 0) }
        compose.onNodeWithText("New keyframe").performClick(); compose.settle(vm)
        assertEquals(listOf(0, 1, 2, 3), vm.anim.keyframeCache[1])
        assertEquals(1 to emptyList<Int>(), vm.anim.currentTime to shownRows())
    }

    @Test
    fun aCopiedFrameIsPastedOnlyOnItsOwnLayer() {
        openAnimation(listOf(0, 1))
        // Held on frame 0 of a track (Layer 1's row, then the Background's), the frame menu opens.
        fun frameMenu(y: Float) {
            compose.onAllNodes(isRoot())[0].performTouchInput { longClick(Offset(104f + vm.anim.frameWidthPx / 2f, y)) }
            compose.settle(vm)
        }
        frameMenu(730f); compose.onNodeWithText("Copy frame").performClick(); compose.settle(vm)
        frameMenu(730f); compose.onNodeWithText("Paste frame").performClick(); compose.settle(vm)
        assertEquals(listOf(0, 1), vm.anim.keyframeCache[1])
        frameMenu(780f)
        compose.onNodeWithText("Copy frame").assertExists()
        compose.onNodeWithText("Paste frame").assertDoesNotExist()
    }

    @Test
    fun framesPlayAndRetime() {
        openAnimation()
        drawThreeFrames()
        assertEquals(listOf(rows[2]), shownRows())

        // Playing from the end starts over at frame 0 and steps one frame per 1/12 s.
        compose.onNodeWithContentDescription("Play").performClick()
        val seen = ArrayList<List<Int>>()
        repeat(3) {
            seen += shownRows()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000L / vm.anim.framerate))
        }
        compose.onNodeWithContentDescription("Pause").performClick()
        assertEquals(listOf(listOf(rows[0]), listOf(rows[1]), listOf(rows[2])), seen)

        // Frame 1 held for 3 frames moves frame 2 to 4; shifted right it starts at 2.
        compose.runOnUiThread { com.ralvalor.paint.core.animationSeek(vm, 1) }
        compose.onNodeWithText("Multi-select").performClick()
        compose.onNodeWithText("Hold 3").performClick()
        assertEquals(listOf(0, 1, 4), vm.anim.keyframeCache[1])
        compose.onNodeWithText("Shift right").performClick()
        assertEquals(listOf(0, 2, 4), vm.anim.keyframeCache[1])
        assertEquals(5, vm.anim.length)
        // Each batch edit undoes as one step, and the timeline follows.
        compose.onNodeWithContentDescription("Undo").performClick()
        assertEquals(listOf(0, 1, 4), vm.anim.keyframeCache[1])
    }

    @Test
    fun storyboardImportsCuesAndRefusesOverlap() {
        openAnimation()
        val dir = compose.activity.cacheDir
        val good = File(dir, "board.srt").apply { writeText("1\n00:00:00,000 --> 00:00:01,000\nHello\n\n2\n00:00:01,000 --> 00:00:02,500\nWorld\n") }
        val overlap = File(dir, "bad.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nA\n\n2\n00:00:01,000 --> 00:00:03,000\nB\n") }

        // The gear opens the settings card; its import asks for a file through the system picker.
        compose.onNodeWithText("Import storyboard").assertDoesNotExist()
        compose.onNodeWithContentDescription("Animation settings").performClick()
        compose.onNodeWithText("Import storyboard").performClick()
        compose.onNodeWithText("Choose SRT file").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(good)))
        compose.waitUntil(5_000) { compose.settle(vm); !vm.anim.storyboard.importing }
        assertEquals(listOf("Hello", "World"), vm.anim.storyboard.cues.map { it.text })
        val track = vm.layers.single { it.name == "Storyboard" }.index
        assertEquals(listOf(0, 1), vm.anim.keyframeCache[track])
        compose.onNodeWithText("Hello").assertExists()

        compose.runOnUiThread { vm.animationImportSrt(Uri.fromFile(overlap)) }
        compose.waitUntil(5_000) { compose.settle(vm); !vm.anim.storyboard.importing }
        assertEquals("Some cues overlap", ShadowToast.getTextOfLatestToast())
        assertEquals(2, vm.anim.storyboard.cues.size)
    }

    @Test
    fun exportsGifAndPngSequence() {
        openAnimation()
        drawThreeFrames()
        fun export(format: String): Pair<File?, String?> {
            val out = File(compose.activity.cacheDir, "walk.$format")
            var result: Pair<File?, String?>? = null
            compose.runOnUiThread {
                vm.exportAnimation(AnimationExportOptions(format, startFrame = 0, endFrame = 2), out,
                    onSuccess = { result = it to null }, onError = { result = null to it })
            }
            compose.waitUntil(10_000) { compose.settle(vm); result != null }
            return result!!
        }

        // Each GIF frame shows its own line (black on white stays exact in the GIF's palette).
        val gif = export("gif").first!!
        val reader = ImageIO.getImageReadersByFormatName("gif").next().apply { input = ImageIO.createImageInputStream(gif) }
        assertEquals(3, reader.getNumImages(true))
        for (i in 0 until 3) {
            val img = reader.read(i)
            assertEquals(listOf(rows[i]), rows.filter { img.getRGB(100, it) and 0xFFFFFF != 0xFFFFFF })
        }

        val zip = export("zip").first!!
        ZipFile(zip).use { z ->
            val pngs = z.entries().toList().sortedBy { it.name }
            assertEquals(listOf("frame_0000.png", "frame_0001.png", "frame_0002.png"), pngs.map { it.name })
            val last = z.getInputStream(pngs[2]).use { BitmapFactory.decodeStream(it) }
            assertEquals(Color.WHITE, last.getPixel(100, rows[0]))
            assertTrue(last.getPixel(100, rows[2]) != Color.WHITE)
        }

        // MP4 (frames repeated to a second): this host's codec and muxer are Robolectric's shadows, so
        // a pass-through "encoder" stands in for H.264 and the muxer's file holds the raw samples.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { i, o -> o.put(i) })
        val mp4 = export("mp4").first!!
        assertTrue("mp4 ${mp4.length()} bytes", mp4.length() > 0)
        assertEquals(2, vm.anim.currentTime)
    }

    @Test
    fun exportChipSharesTheTimelineAsGif() {
        openAnimation()
        drawThreeFrames()
        // FileProvider keeps the roots of the first app it served; each test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The settings card's Export chip opens the settings panel on its Export tab, with the animation's formats.
        compose.onNodeWithContentDescription("Animation settings").performClick()
        compose.waitUntil(5_000) { compose.settle(vm); compose.onAllNodesWithText("Export").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Export").performClick(); compose.settle(vm)
        compose.onNodeWithText("GIF animation").performClick()
        compose.waitUntil(10_000) { compose.settle(vm); compose.onAllNodesWithText("GIF animation").fetchSemanticsNodes().isEmpty() }
        // Written for the share sheet (the view model's context starts it), then the panel closed.
        val gif = File(vm.appContext.cacheDir, "share_anim/Walk_anim.gif")
        val reader = ImageIO.getImageReadersByFormatName("gif").next().apply { input = ImageIO.createImageInputStream(gif) }
        assertEquals(3, reader.getNumImages(true))
        assertEquals(200 to 100, reader.getWidth(0) to reader.getHeight(0))
    }
}
