/*
 * Tests the colour picker, enclose fill with and without a pattern, and the selection tools on
 * MainActivity's canvas, then checks the results in the engine's layers and selection mask. Each
 * test begins with canvasWithLine, which binds vm, makes an 800 x 600 document and draws a red
 * line. drag turns document points into view points with imageToWidget, so a point always lands on
 * the same document pixel whatever the view's pan, zoom, fit or rotation. Tools are switched by
 * setting the tool id, and panel buttons are pressed by their text. sel reads the selection mask's
 * alpha byte, giving 255 for selected and 0 for unselected.
 */
package com.ralvalor.paint.ui.painting

import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.PatternLibrary
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.addLayer
import com.ralvalor.paint.core.clearSelectionAction
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.finishLassoMulti
import com.ralvalor.paint.core.undoLassoPoint
import com.ralvalor.paint.core.updateLassoSubMode
import com.ralvalor.paint.core.updateSelectionMode
import com.ralvalor.paint.model.EncloseFillRegionMode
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

/**
 * The hex literals exceed Int and are Longs, so toInt keeps their low 32 bits: opaque red and
 * opaque blue as ARGB ints.
 */
private const val RED = 0xFFFF0000.toInt()
private const val BLUE = 0xFF0000FF.toInt()

/** The picker, enclose fill (with a pattern) and selection tools on the canvas, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class SelectionToolsTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    // Set by canvasWithLine, so every test must call it before anything else touches vm.
    private lateinit var vm: PaintViewModel
    // Re-read on each use, so it follows the touch view that is current at that moment.
    private val view get() = CanvasTouchView.activeTouchView!!

    /** A new 800 x 600 canvas with a red horizontal line from (250, 300) to (550, 300) on Layer 1. */
    private fun canvasWithLine() {
        // The provider returns the view-model the activity's screen uses.
        vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        compose.runOnUiThread { vm.createNewCanvas(800, 600) }
        compose.settle(vm)
        vm.brushColor = "#FF0000"
        // The line ends where the drag does: the default stabilizer (Basic) pulls a sparse drag's end short.
        vm.strokeSmoothingType = 0
        // Three points give the drag a sample in the middle as well as at both ends.
        drag(250f, 300f, 400f, 300f, 550f, 300f)
    }

    /** One finger through the document points ([xy] as x, y pairs) with the current tool. */
    private fun drag(vararg xy: Float) {
        // Sends DOWN at the first point, a MOVE at every point including the first, and UP at the
        // last, 10 ms apart. A single point such as drag(400f, 300f) therefore acts as a tap.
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

    // Sets the tool id directly instead of tapping the rail, then settles so the tool's panel is
    // shown.
    private fun tool(id: String) { vm.currentToolId = id; compose.settle(vm) }

    /** Taps the panel's button or menu row labelled [label]. */
    private fun tap(label: String) { compose.onNodeWithText(label).performClick(); compose.settle(vm) }

    // The picker reads the current layer by default, so over a new empty layer it leaves
    // brushColor unchanged. After the bar switches its source to All layers, the same tap takes
    // the line's red.
    @Test
    fun pickerTakesTheStrokesColourFromTheSourceTheBarChooses() {
        canvasWithLine()
        // addLayer makes the new empty layer current, above the line.
        compose.runOnUiThread { vm.addLayer() }
        vm.brushColor = "#000000"
        tool("picker")
        // The new current layer is empty there: nothing is taken.
        drag(400f, 300f)
        assertEquals("#000000", vm.brushColor)
        // The source button shows its current choice, "Current layer"; tapping it opens the menu
        // that offers "All layers".
        tap("Current layer")
        tap("All layers")
        drag(400f, 300f)
        assertEquals("#FF0000", vm.brushColor)
    }

    // With Transparent areas only set, a loop around 300..400 x 250..350 fills only the
    // transparent pixels inside it. The loop ends at (300, 260), near its start.
    @Test
    fun encloseFillOfTransparentAreasKeepsTheLine() {
        canvasWithLine()
        vm.brushColor = "#00FF00"
        tool("enclose_fill")
        tap("Properties")
        tap("All")
        tap("Transparent areas only")
        assertEquals(EncloseFillRegionMode.TRANSPARENT, vm.encloseFillRegionMode)
        drag(300f, 250f, 400f, 250f, 400f, 350f, 300f, 350f, 300f, 260f)
        // (350, 270) is inside the loop and empty, so it turns green; (350, 300) is on the line
        // and stays red; (450, 270) is outside the loop and stays 0.
        assertEquals(0xFF00FF00.toInt(), layerPixel(350, 270))
        assertEquals(RED, layerPixel(350, 300))
        assertEquals(0, layerPixel(450, 270))
    }

    // Cuts the selected part of the line to a new layer and checks each layer's pixels. Invert
    // then flips the mask, and Cancel clears it.
    @Test
    fun cutMovesTheSelectedPixelsToANewLayer() {
        canvasWithLine()
        tool("select_rect")
        // The rectangle 300..400 x 250..350 covers only the middle of the line, which runs from
        // 250 to 550.
        drag(300f, 250f, 400f, 350f)
        assertTrue(vm.hasSelection)
        tap("Copy / cut")
        tap("Cut to new layer")
        assertEquals(listOf("Background", "Layer 1", "Layer 2"), vm.layers.map { it.name })
        assertNotEquals(0, layerPixel(350, 300))
        assertEquals(0, layerPixel(450, 300))
        // Index 1 is Layer 1, which keeps the line outside the cut and nothing inside it.
        RalvalorCoreBridge.setCurrentLayer(1)
        assertEquals(0, layerPixel(350, 300))
        assertNotEquals(0, layerPixel(450, 300))
        tap("Invert")
        // After inversion the cut area has alpha 0 and the rest of the line's row has 255.
        assertEquals(listOf(0, 255), listOf(sel(350, 300), sel(450, 300)))
        tap("Cancel")
        assertFalse(vm.hasSelection)
    }

    // An ellipse selection over 300..500 x 200..400 clips a brush stroke drawn from 100 to 700.
    // Only the part inside the ellipse is painted, so x 200 and x 600 stay 0.
    @Test
    fun aStrokeStaysInsideTheSelection() {
        canvasWithLine()
        // The layer is emptied first so the only pixels left are the new stroke's.
        compose.runOnUiThread { RalvalorCoreBridge.clearLayer(1) }
        tool("select_ellipse")
        drag(300f, 200f, 500f, 400f)
        tool("brush")
        drag(100f, 300f, 700f, 300f)
        assertNotEquals(0, layerPixel(400, 300))
        assertEquals(0, layerPixel(200, 300))
        assertEquals(0, layerPixel(600, 300))
    }

    // Imports a 2 x 2 red and blue checker, applies it at 200 % as the fill pattern and fills a
    // loop with it. The pattern is then deleted, leaving the library empty.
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
        // The applier is invoked inside runBlocking so its result is in fillPattern before the
        // test goes on; at 200 % the 2-pixel pattern becomes 4 wide.
        runBlocking { PatternApplier({ vm.fillPattern = it }, {}, PatternLibrary.load(ctx, files[0]), 200f, false, failed, mutableStateOf(true))() }
        assertEquals(4, vm.fillPattern!!.width)
        tool("enclose_fill")
        drag(20f, 20f, 60f, 20f, 60f, 60f, 20f, 60f, 20f, 30f)
        // x 40 and x 42 are 2 px apart, one scaled source pixel, so they fall on neighbouring
        // checker cells: red then blue.
        assertEquals(RED, layerPixel(40, 40))
        assertEquals(BLUE, layerPixel(42, 40))
        assertTrue(PatternLibrary.delete(files[0]))
        assertTrue(PatternLibrary.list(ctx).isEmpty())
    }

    // Takes the top byte of the mask's ARGB pixel, 0..255; a null mask, meaning no selection,
    // reads as 0.
    private fun sel(x: Int, y: Int) = (RalvalorCoreBridge.selectionMask()?.getPixel(x, y) ?: 0) ushr 24

    // Checks each selection mode with rectangles, then the magic wand, then a polyline lasso that
    // has one point taken back.
    @Test
    fun selectionModesWandAndPolylineLasso() {
        canvasWithLine()
        tool("select_rect")
        drag(100f, 100f, 200f, 200f)
        compose.runOnUiThread { vm.updateSelectionMode(1) }
        drag(300f, 100f, 400f, 200f)
        // Mode 1 adds: both rectangles are selected, and the gap at x 250 is not.
        assertEquals(listOf(255, 0, 255), listOf(sel(150, 150), sel(250, 150), sel(350, 150)))
        compose.runOnUiThread { vm.updateSelectionMode(2) }
        drag(120f, 120f, 180f, 180f)
        // Mode 2 subtracts 120..180, so x 150 is cleared while x 110 stays selected.
        assertEquals(listOf(255, 0), listOf(sel(110, 150), sel(150, 150)))
        compose.runOnUiThread { vm.updateSelectionMode(3) }
        drag(150f, 100f, 350f, 200f)
        // Mode 3 keeps only the overlap with 150..350: x 190 and x 320 stay selected, while x 110
        // and x 380 drop out.
        assertEquals(listOf(0, 255, 255, 0), listOf(sel(110, 150), sel(190, 150), sel(320, 150), sel(380, 150)))

        // The magic wand takes the line joined to the tapped pixel, not the white around it.
        compose.runOnUiThread { vm.updateSelectionMode(0) }
        tool("magicwand")
        drag(400f, 300f)
        // The line's ends at x 260 and x 540 are joined to the tapped pixel, while (400, 200) is
        // blank and not selected.
        assertEquals(listOf(255, 255, 0), listOf(sel(260, 300), sel(540, 300), sel(400, 200)))

        // Polyline lasso: each tap adds a point, the last one is taken back, finishing selects the triangle.
        compose.runOnUiThread { vm.updateLassoSubMode(1) }
        tool("lasso")
        // Four taps are made, and the fourth point (750, 590) is undone before finishing. The
        // selection is then the triangle (500, 400), (700, 400), (600, 550), so (740, 580) is
        // outside it.
        for ((x, y) in listOf(500f to 400f, 700f to 400f, 600f to 550f, 750f to 590f)) drag(x, y)
        compose.runOnUiThread { vm.undoLassoPoint(); vm.finishLassoMulti() }
        assertEquals(listOf(255, 0, 0), listOf(sel(600, 450), sel(740, 580), sel(400, 300)))
        // Finishing empties the stored lasso points.
        assertTrue(vm.lassoMultiPoints.isEmpty())
    }

    // Same pattern through the panel: the fourth point (50, 500) is undone, and finishing selects
    // the triangle (100, 100), (300, 100), (200, 250). The Finish button then goes away.
    @Test
    fun polygonPointsFinishFromThePanel() {
        canvasWithLine()
        tool("select_polygon")
        for ((x, y) in listOf(100f to 100f, 300f to 100f, 200f to 250f, 50f to 500f)) drag(x, y)
        tap("Undo point")
        tap("Finish selection")
        assertEquals(listOf(255, 0, 0), listOf(sel(200, 150), sel(100, 300), sel(400, 300)))
        assertTrue(compose.onAllNodesWithText("Finish selection").fetchSemanticsNodes().isEmpty())
    }

    // Saves a rectangle selection under the default name "Selection 1", clears it, and loads it
    // back from the list; the mask must again cover (350, 300) but not (450, 300).
    @Test
    fun aSavedSelectionLoadsBack() {
        canvasWithLine()
        tool("select_rect")
        drag(300f, 250f, 400f, 350f)
        // The first tap opens the save dialog, whose confirm button shares the label.
        tap("Save selection")
        // Of the nodes labelled Save selection, only the dialog's button has a click action, so
        // filterToOne picks it.
        compose.onAllNodesWithText("Save selection").filterToOne(hasClickAction()).performClick()
        compose.runOnUiThread { vm.clearSelectionAction() }
        assertFalse(vm.hasSelection)
        compose.onNodeWithText("Selection 1").performClick()
        assertTrue(vm.hasSelection)
        val mask = RalvalorCoreBridge.selectionMask()!!
        assertEquals(255, mask.getPixel(350, 300) ushr 24)
        assertEquals(0, mask.getPixel(450, 300) ushr 24)
    }
}
