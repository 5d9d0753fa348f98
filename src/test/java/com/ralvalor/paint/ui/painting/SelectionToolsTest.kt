package com.ralvalor.paint.ui.painting

import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.PatternLibrary
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.clearSelectionAction
import com.ralvalor.paint.core.copyOrCutSelection
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import com.ralvalor.paint.ui.painting.canvas.imageToWidget
import com.ralvalor.paint.ui.painting.panels.PatternApplier
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

private const val RED = 0xFFFF0000.toInt()
private const val BLUE = 0xFF0000FF.toInt()

/** The picker, enclose fill (with a pattern) and selection tools on the canvas, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class SelectionToolsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var vm: PaintViewModel
    private val view get() = CanvasTouchView.activeTouchView!!

    /** A new 800 x 600 canvas with a red horizontal line from (250, 300) to (550, 300) on Layer 1. */
    private fun canvasWithLine() {
        vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        compose.runOnUiThread { vm.createNewCanvas(800, 600) }
        compose.settle(vm)
        vm.brushColor = "#FF0000"
        drag(250f, 300f, 400f, 300f, 550f, 300f)
    }

    /** One finger through the document points ([xy] as x, y pairs) with the current tool. */
    private fun drag(vararg xy: Float) {
        compose.runOnUiThread {
            val v = view
            val s = (xy.indices step 2).map { Offset(xy[it], xy[it + 1]) }.map { imageToWidget(it, v.width, v.height, v.canvasPanX, v.canvasPanY, v.canvasZoom, v.canvasFitScale, v.canvasRotation, vm.docWidth, vm.docHeight, vm.docWidth, vm.docHeight) }
            val t = SystemClock.uptimeMillis()
            touch(v, MotionEvent.ACTION_DOWN, t, s[0].x, s[0].y)
            s.forEachIndexed { i, p -> touch(v, MotionEvent.ACTION_MOVE, t + i * 10L + 5, p.x, p.y) }
            touch(v, MotionEvent.ACTION_UP, t + s.size * 10L + 10, s.last().x, s.last().y)
        }
        compose.settle(vm)
    }

    private fun tool(id: String) { vm.currentToolId = id; compose.settle(vm) }

    @Test
    fun pickerTakesTheStrokesColour() {
        canvasWithLine()
        vm.brushColor = "#000000"
        tool("picker")
        drag(400f, 300f)
        assertEquals("#FF0000", vm.brushColor)
    }

    @Test
    fun encloseFillFillsTheLassoedRegion() {
        canvasWithLine()
        vm.brushColor = "#00FF00"
        tool("enclose_fill")
        drag(50f, 50f, 150f, 50f, 150f, 150f, 50f, 150f, 50f, 60f)
        assertEquals(0xFF00FF00.toInt(), layerPixel(100, 100))
        assertEquals(0, layerPixel(200, 200))
    }

    @Test
    fun cutMovesTheSelectedPixelsToANewLayer() {
        canvasWithLine()
        tool("select_rect")
        drag(300f, 250f, 400f, 350f)
        assertTrue(vm.hasSelection)
        compose.runOnUiThread { vm.copyOrCutSelection(true, true) }
        compose.settle(vm)
        assertEquals(3, vm.layers.size)
        assertNotEquals(0, layerPixel(350, 300))
        assertEquals(0, layerPixel(450, 300))
        RalvalorCoreBridge.setCurrentLayer(1)
        assertEquals(0, layerPixel(350, 300))
        assertNotEquals(0, layerPixel(450, 300))
    }

    @Test
    fun aStrokeStaysInsideTheSelection() {
        canvasWithLine()
        compose.runOnUiThread { RalvalorCoreBridge.clearLayer(1) }
        tool("select_ellipse")
        drag(300f, 200f, 500f, 400f)
        tool("brush")
        drag(100f, 300f, 700f, 300f)
        assertNotEquals(0, layerPixel(400, 300))
        assertEquals(0, layerPixel(200, 300))
        assertEquals(0, layerPixel(600, 300))
    }

    @Test
    fun anImportedPatternIsListedAppliedAndDeleted() {
        canvasWithLine()
        val ctx = compose.activity
        val src = File(ctx.cacheDir, "checks.png")
        val checks = Bitmap.createBitmap(intArrayOf(RED, BLUE, BLUE, RED), 2, 2, Bitmap.Config.ARGB_8888)
        src.outputStream().use { checks.compress(Bitmap.CompressFormat.PNG, 100, it) }
        PatternLibrary.import(ctx, Uri.fromFile(src))
        val files = PatternLibrary.list(ctx)
        assertEquals(1, files.size)
        // The picker's apply: the pattern at 200 % becomes the fill pattern.
        val failed = mutableStateOf(false)
        runBlocking { PatternApplier({ vm.fillPattern = it }, {}, PatternLibrary.load(ctx, files[0]), 200f, false, failed, mutableStateOf(true))() }
        assertEquals(4, vm.fillPattern!!.width)
        tool("enclose_fill")
        drag(20f, 20f, 60f, 20f, 60f, 60f, 20f, 60f, 20f, 30f)
        assertEquals(RED, layerPixel(40, 40))
        assertEquals(BLUE, layerPixel(42, 40))
        assertTrue(PatternLibrary.delete(files[0]))
        assertTrue(PatternLibrary.list(ctx).isEmpty())
    }

    @Test
    fun aSavedSelectionLoadsBack() {
        canvasWithLine()
        tool("select_rect")
        drag(300f, 250f, 400f, 350f)
        vm.savedSelectionsPopupOpen = true
        compose.onNodeWithText("Save selection").performClick()
        compose.runOnUiThread { vm.clearSelectionAction() }
        assertFalse(vm.hasSelection)
        compose.onNodeWithText("Selection 1").performClick()
        assertTrue(vm.hasSelection)
        val mask = RalvalorCoreBridge.selectionMask()!!
        assertEquals(255, mask.getPixel(350, 300) ushr 24)
        assertEquals(0, mask.getPixel(450, 300) ushr 24)
    }
}
