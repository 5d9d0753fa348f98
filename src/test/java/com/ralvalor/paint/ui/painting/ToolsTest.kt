package com.ralvalor.paint.ui.painting

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.applyCanvasAdjust
import com.ralvalor.paint.core.applyTool
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.enterCanvasAdjustMode
import com.ralvalor.paint.core.isCanvasAdjustActive
import com.ralvalor.paint.core.undo
import com.ralvalor.paint.model.CanvasAdjustMode
import com.ralvalor.paint.model.GuideMode
import com.ralvalor.paint.model.QuickShapeType
import com.ralvalor.paint.model.SymmetryType
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import kotlin.math.roundToInt

/** Tools II on an 800 x 600 canvas with a line through its centre: transform, crop and resize, quick shape, liquify, symmetry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ToolsTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val vm = PaintViewModel(ApplicationProvider.getApplicationContext<Application>())
    private lateinit var view: CanvasTouchView
    private val cx get() = view.width / 2f
    private val cy get() = view.height / 2f
    /** Screen pixels per document pixel. */
    private val scale get() = view.canvasZoom * view.canvasFitScale

    @Before
    fun open() {
        vm.createNewCanvas(800, 600)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PaintingScreen(vm) }
        compose.settle(vm)
        view = CanvasTouchView.activeTouchView!!
    }

    /** One finger from (x0, y0) to (x1, y1) in ten steps. */
    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float) = compose.runOnUiThread {
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, t, x0, y0)
        for (i in 1..10) touch(view, MotionEvent.ACTION_MOVE, t + i * 10, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10)
        touch(view, MotionEvent.ACTION_UP, t + 120, x1, y1)
    }

    /** Taps the control labelled [text] (the panels' buttons take taps, not clicks). */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performTouchInput { click() }
        compose.settle(vm)
    }

    @Test
    fun transformMovesTheStroke() {
        compose.runOnUiThread { drawLine(view) }
        compose.settle(vm)
        compose.runOnUiThread { vm.applyTool(Tool.TRANSFORM.id) }
        compose.settle(vm)
        assertNotEquals(null, vm.transformPreviewBitmap)
        // Dragging the line (away from its handles) 120 px down moves it 120 / scale document px.
        drag(cx - 50f, cy, cx - 50f, cy + 120f)
        compose.settle(vm)
        val dy = (120f / scale).roundToInt()
        compose.runOnUiThread { vm.applyTool(Tool.BRUSH.id) }
        compose.settle(vm)
        assertNull(vm.transformPreviewBitmap)
        assertEquals(0, layerPixel(400, 300))
        assertNotEquals(0, layerPixel(400, 300 + dy))
        // Lift and placement undo as one step.
        compose.runOnUiThread { vm.undo() }
        assertNotEquals(0, layerPixel(400, 300))
        assertEquals(0, layerPixel(400, 300 + dy))

        // The panel's rotate, then cancel: the line stays; then done: the line stands upright.
        for (end in listOf("Cancel", "Done")) {
            compose.runOnUiThread { vm.applyTool(Tool.TRANSFORM.id) }
            compose.settle(vm)
            tap("Rotate"); tap("Rotate 90° right"); tap(end)
            assertEquals(Tool.BRUSH.id, vm.currentToolId)
            assertEquals(end == "Cancel", layerPixel(360, 300) != 0)
            assertEquals(end == "Done", layerPixel(400, 340) != 0)
        }
    }

    @Test
    fun cropMakesTheCanvasSmallerAndResizeScalesIt() {
        compose.runOnUiThread { drawLine(view) }
        compose.settle(vm)
        // The crop box's bottom-right handle dragged up and left by 100 screen px.
        // The Canvas tab's Resize opens the crop box.
        compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
        compose.onNodeWithText("Resize").performClick(); compose.settle(vm)
        val hx = cx + 400f * scale
        val hy = cy + 300f * scale
        // The box's handles are a Compose layer over the canvas view.
        compose.onRoot().performTouchInput {
            down(Offset(hx, hy))
            repeat(10) { moveBy(Offset(-10f, -10f)) }
            up()
        }
        compose.settle(vm)
        val w = 800 - (100f / scale).roundToInt()
        val h = 600 - (100f / scale).roundToInt()
        assertEquals(w, vm.canvasAdjustState.targetWidth)
        assertEquals(h, vm.canvasAdjustState.targetHeight)
        tap("Crop")
        assertFalse(vm.isCanvasAdjustActive)
        assertEquals(w to h, vm.docWidth to vm.docHeight)
        assertEquals(w to h, RalvalorCoreBridge.canvasWidth() to RalvalorCoreBridge.canvasHeight())
        assertEquals(w to h, vm.renderW to vm.renderH)
        assertNotEquals(0, layerPixel(400, 300))

        // Resize to half: the line's centre lands at (w / 2, 150).
        compose.runOnUiThread {
            vm.enterCanvasAdjustMode(CanvasAdjustMode.RESAMPLE_SCALE)
            vm.canvasAdjustState = vm.canvasAdjustState.copy(targetWidth = w / 2, targetHeight = h / 2)
            vm.applyCanvasAdjust()
        }
        compose.settle(vm)
        assertEquals(w / 2 to h / 2, vm.docWidth to vm.docHeight)
        assertNotEquals(0, layerPixel(200, 150))
        assertEquals(0, layerPixel(200, 100))
        compose.runOnUiThread { vm.undo() }
        assertEquals(w to h, vm.docWidth to vm.docHeight)

        // A box reaching past the top-left extends the canvas; the picture moves with it.
        compose.runOnUiThread {
            vm.enterCanvasAdjustMode(CanvasAdjustMode.CROP_EXPAND)
            vm.canvasAdjustState = vm.canvasAdjustState.withDirectCrop(w + 100, h + 50, -100, -50)
            vm.applyCanvasAdjust()
        }
        assertEquals(w + 100 to h + 50, vm.docWidth to vm.docHeight)
        assertNotEquals(0, layerPixel(500, 350))
        assertEquals(0, layerPixel(400, 300))
    }

    /** A wavy stroke through the centre, held still at its end before lifting. */
    private fun heldWavyStroke() {
        compose.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            touch(view, MotionEvent.ACTION_DOWN, t, cx - 150f, cy)
            for (i in 1..30) touch(view, MotionEvent.ACTION_MOVE, t + i * 10, cx - 150f + i * 10f, cy + if (i % 2 == 0) 4f else -4f)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        compose.runOnUiThread { touch(view, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), cx + 150f, cy) }
        compose.settle(vm)
    }

    @Test
    fun heldLineBecomesStraight() {
        heldWavyStroke()
        assertEquals(QuickShapeType.LINE, vm.activeQuickShape?.type)
        assertEquals(1, vm.totalStrokes)
        // The wave reached 4 / scale px off the line; a 20 px brush now ends 10 px off it.
        assertNotEquals(0, layerPixel(400, 300 + 9))
        assertEquals(0, layerPixel(400, 300 + 12))
        // "Keep freehand" puts the wavy stroke back.
        compose.onNodeWithText("Keep freehand").performClick()
        compose.settle(vm)
        assertNull(vm.activeQuickShape)
        assertTrue((10..14).any { layerPixel(400 + it, 300 + 12) != 0 || layerPixel(400 + it, 300 - 12) != 0 })

        compose.runOnUiThread { vm.undo() }
        heldWavyStroke()
        compose.onNodeWithText("Done").performClick()
        compose.settle(vm)
        assertNull(vm.activeQuickShape)
        assertNotEquals(0, layerPixel(400, 309))
        assertEquals(0, layerPixel(400, 312))
    }

    @Test
    fun liquifyPushMovesPixels() {
        compose.runOnUiThread { drawLine(view) }
        compose.settle(vm)
        assertEquals(0, layerPixel(400, 330))
        compose.runOnUiThread { vm.applyTool(Tool.LIQUIFY.id) }
        compose.settle(vm)
        // Pushing down from the line's middle carries its pixels under the brush along.
        drag(cx, cy, cx, cy + 40f)
        compose.settle(vm)
        assertNotEquals(0, layerPixel(400, 330))
        assertEquals(0, layerPixel(400, 300))
        // Pixels away from the brush stay.
        assertNotEquals(0, layerPixel(330, 300))
        // The drag undoes as one step.
        compose.runOnUiThread { vm.undo() }
        assertEquals(0, layerPixel(400, 330))
        assertNotEquals(0, layerPixel(400, 300))
        // The panel's "Push left" pushes across the drag: a drag down leaves the line in place.
        tap("Push"); tap("Push left")
        drag(cx, cy, cx, cy + 40f)
        compose.settle(vm)
        assertEquals(0, layerPixel(400, 330))
        assertNotEquals(0, layerPixel(400, 300))
    }

    @Test
    fun guidesMirrorAndSnapStrokes() {
        compose.runOnUiThread { vm.applyTool(Tool.SYMMETRY.id) }
        assertEquals(GuideMode.SYMMETRY, vm.drawingGuide.mode)
        assertEquals(Tool.BRUSH.id, vm.currentToolId)
        // A stroke on the left half only, at document x 200.
        val x = cx - 200f * scale
        drag(x, cy - 100f, x, cy - 60f)
        compose.settle(vm)
        val y = 300 - (80f / scale).roundToInt()
        assertNotEquals(0, layerPixel(200, y))
        assertNotEquals(0, layerPixel(600, y))
        assertEquals(0, layerPixel(400, y))

        // Horizontal symmetry mirrors top and bottom instead; choosing the tool again turns it off.
        compose.runOnUiThread { vm.drawingGuide = vm.drawingGuide.copy(symmetryType = SymmetryType.HORIZONTAL) }
        drag(cx - 200f * scale, cy - 200f * scale, cx - 150f * scale, cy - 200f * scale)
        compose.settle(vm)
        assertNotEquals(0, layerPixel(220, 500))
        assertEquals(0, layerPixel(580, 100))
        compose.runOnUiThread { vm.applyTool(Tool.SYMMETRY.id) }
        assertEquals(GuideMode.OFF, vm.drawingGuide.mode)
        assertFalse(vm.drawingGuidePanelOpen)

        // With assisted drawing on the grid, a slanting stroke follows the level grid line through its start.
        compose.runOnUiThread { vm.drawingGuide = vm.drawingGuide.copy(mode = GuideMode.GRID_2D, assistedDrawing = true) }
        drag(cx - 100f * scale, cy + 150f * scale, cx + 100f * scale, cy + 180f * scale)
        compose.settle(vm)
        assertNotEquals(0, layerPixel(480, 450))
        assertEquals(0, layerPixel(480, 470))
    }
}
