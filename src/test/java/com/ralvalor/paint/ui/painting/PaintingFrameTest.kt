/*
 * Drives MainActivity's painting page under Robolectric at a 1280 x 800 landscape size, then
 * checks the view-model and the engine's pixels. The pages exercised are the tool rail, the slider
 * rail, the all-tools panel, the settings tabs and the canvas edit menu. Each test makes a fresh
 * canvas with the New canvas button and paints with the shared drawLine drag helper. After every
 * UI step it calls settle, so the render and main threads have caught up before anything is
 * asserted. The ownApplication rule must run before the activity rule so the activity's view-model
 * is built on this test's Application.
 */
package com.ralvalor.paint.ui.painting

import android.graphics.Bitmap
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.editTargetLayers
import com.ralvalor.paint.core.exportDir
import com.ralvalor.paint.core.prefs
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.model.GestureAction
import com.ralvalor.paint.model.GestureTrigger
import com.ralvalor.paint.model.Tool
import java.io.File
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.undo
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The painting page's frame from MainActivity: tool rail, slider rail, all-tools panel, settings panel, canvas edit menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class PaintingFrameTest {
    /**
     * Order 0 makes this rule run before the activity is launched, so the view-model factory's
     * cached Application is already cleared.
     */
    @get:Rule(order = 0) val ownApplication = ownApplication()
    /**
     * Launches a new MainActivity for each test; its screen owns the PaintViewModel the tests
     * inspect.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy because compose.activity only exists once the rule has launched the activity; the
     * provider hands back the same PaintViewModel instance the screen uses.
     */
    private val vm by lazy { ViewModelProvider(compose.activity)[PaintViewModel::class.java] }

    /**
     * Opens the new-canvas dialog and accepts it with the first node labelled Create, then settles
     * so the engine holds the new document before anything draws on it.
     */
    private fun newCanvas() {
        compose.onNodeWithContentDescription("New canvas").performClick()
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
    }

    /**
     * Runs the synthetic drag on the UI thread; activeTouchView is set only while a canvas view is
     * shown, so the !! throws if no canvas is on screen.
     */
    private fun stroke() {
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
    }

    /**
     * Getters re-read the engine size on each use, so they follow whichever canvas newCanvas made;
     * integer division rounds down, e.g. a width of 801 gives 400.
     */
    private val cx get() = RalvalorCoreBridge.canvasWidth() / 2
    private val cy get() = RalvalorCoreBridge.canvasHeight() / 2

    /** Painted rows of the canvas's middle column. */
    private fun thickness(): Int {
        // Renders the current layer into a fresh ARGB bitmap of the canvas size; a horizontal
        // stroke through the centre then shows its width as the run of painted rows.
        val b = Bitmap.createBitmap(RalvalorCoreBridge.canvasWidth(), RalvalorCoreBridge.canvasHeight(), Bitmap.Config.ARGB_8888)
        RalvalorCoreBridge.renderLayerCanvas(RalvalorCoreBridge.currentLayerIndex(), b)
        // getPixel is 0 only for fully transparent black, so any partly covered antialiased row
        // counts as painted.
        return (0 until b.height).count { b.getPixel(cx, it) != 0 }
    }

    /**
     * Paints the line, switches to the eraser from the rail, and drags the same line again; the
     * centre pixel must go from painted to 0.
     */
    @Test
    fun eraserOnTheRailClearsAStroke() {
        newCanvas()
        stroke()
        assertNotEquals(0, layerPixel(cx, cy))
        compose.onNodeWithContentDescription("Eraser").performClick(); compose.settle(vm)
        assertEquals("eraser", vm.currentToolId)
        stroke()
        assertEquals(0, layerPixel(cx, cy))
    }

    /**
     * Measures a stroke, undoes it, and drags the Brush size slider down from its middle to 90 %
     * of its height. The next stroke must then be thinner.
     */
    @Test
    fun smallerSizeOnTheSliderRailDrawsAThinnerLine() {
        newCanvas()
        stroke()
        val wide = thickness()
        // Undo first so the second measurement counts only the new stroke's rows and not the old
        // wide one underneath.
        compose.runOnUiThread { vm.undo() }; compose.settle(vm)
        compose.onNodeWithContentDescription("Brush size").performTouchInput {
            swipe(Offset(centerX, height * 0.5f), Offset(centerX, height * 0.9f))
        }
        compose.settle(vm)
        stroke()
        val thin = thickness()
        // The range excludes 0 (nothing drawn) and wide (size unchanged); for example a wide value
        // of 20 accepts 1 through 19.
        assertTrue("thin $thin, wide $wide", thin in 1 until wide)
    }

    /**
     * Opens Customize toolbar from More tools, switches on one more tool and saves; that tool must
     * become the last pinned tool and appear on screen exactly once.
     */
    @Test
    fun allToolsPanelPinsATool() {
        newCanvas()
        compose.onNodeWithContentDescription("More tools").performClick(); compose.settle(vm)
        compose.onNodeWithContentDescription("Customize toolbar").performClick(); compose.settle(vm)
        // The rail's six tools come first; the seventh row is the first unpinned tool, Liquify.
        compose.onAllNodes(isToggleable())[6].performClick()
        // Restricting the match to a dialog's descendants keeps any other Save text on the page
        // from making the match ambiguous.
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick(); compose.settle(vm)
        assertEquals(Tool.LIQUIFY, vm.pinnedTools.last())
        assertEquals(1, compose.onAllNodesWithContentDescription("Liquify").fetchSemanticsNodes().size)
    }

    /**
     * Save as writes "<name>_copy.revp" next to the original project, and the open document is
     * switched to that copy.
     */
    @Test
    fun saveAsOnTheCanvasTabWritesASecondProject() {
        newCanvas()
        stroke()
        val name = vm.docName
        compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
        compose.onNodeWithText("Save as").performClick(); compose.settle(vm)
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        // Polls for up to 5 seconds, idling the main looper on each poll so the save's posted work
        // can run. It waits both for the file and for docName to change.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); File(projectDir(vm), "${name}_copy.revp").isFile && vm.docName != name }
        assertEquals("${name}_copy", vm.docName)
    }

    /**
     * The Filters entry targets the same layers the edit target gives and shows the filter card,
     * recognised by its Gradient map row.
     */
    @Test
    fun filtersOnTheCanvasTabOpenTheFilterCard() {
        newCanvas()
        compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
        compose.onNodeWithText("Filters").performClick(); compose.settle(vm)
        assertEquals(vm.editTargetLayers(), vm.filterTargetIndices)
        compose.onNodeWithText("Gradient map").assertExists()
    }

    /**
     * Exports PNG, JPEG and .revp in turn from the settings panel's Export tab, reopening the
     * panel each round.
     */
    @Test
    fun exportTabWritesEachFormat() {
        newCanvas()
        stroke()
        // FileProvider keeps the roots of the first app it served; each test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Each pair is a button label and the extension the export writes; the file is looked up
        // as "<docName>.<ext>" in the export directory.
        for ((label, ext) in listOf("PNG image" to "png", "JPEG image" to "jpg", "Project file (.revp)" to "revp")) {
            compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
            compose.onNodeWithText("Export").performClick(); compose.settle(vm)
            compose.onNodeWithText(label).performClick()
            val file = File(exportDir(vm), "${vm.docName}.$ext")
            // The panel closes once the file is written and handed to the share sheet.
            compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText(label).fetchSemanticsNodes().isEmpty() }
            assertTrue(file.length() > 0)
            // A .revp project is not decoded as a picture, so only its non-zero size is checked.
            if (ext == "revp") continue
            val picture = BitmapFactory.decodeFile(file.path)
            // Both image formats must keep the canvas's full size.
            assertEquals(RalvalorCoreBridge.canvasWidth(), picture.width)
            assertEquals(RalvalorCoreBridge.canvasHeight(), picture.height)
            // Only the PNG's centre pixel is compared with the layer; JPEG is lossy, so only its
            // dimensions are checked.
            if (ext == "png") assertEquals(layerPixel(cx, cy), picture.getPixel(cx, cy))
        }
    }

    /**
     * Changes the Undo gesture on the Settings tab and checks that the choice is in the
     * view-model, in the stored preferences, and in a newly built view-model.
     */
    @Test
    fun gestureChangedOnTheSettingsTabIsKeptAfterARestart() {
        newCanvas()
        compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
        compose.onNodeWithText("Settings").performClick(); compose.settle(vm)
        // The first node labelled Undo is taken because more than one node carries that text.
        compose.onAllNodesWithText("Undo")[0].performClick(); compose.settle(vm)
        // Invokes the node's click action directly rather than injecting a touch.
        compose.onNodeWithText("Two-finger double tap").performSemanticsAction(SemanticsActions.OnClick); compose.settle(vm)
        assertEquals(GestureTrigger.TWO_FINGER_DOUBLE_TAP, vm.gestureConfig.getTrigger(GestureAction.UNDO))
        // The stored gestureConfig string must hold the entry "undo:two_finger_double_tap"; the ""
        // default makes a missing key fail the contains check.
        assertTrue(vm.prefs().getString("gestureConfig", "")!!.contains("undo:two_finger_double_tap"))
        var restarted: PaintViewModel? = null
        // A PaintViewModel built on the same Application stands in for a restart, so it can only
        // get the trigger from what was persisted.
        compose.runOnUiThread { restarted = PaintViewModel(vm.appContext as Application) }
        assertEquals(GestureTrigger.TWO_FINGER_DOUBLE_TAP, restarted!!.gestureConfig.getTrigger(GestureAction.UNDO))
    }

    /** Three fingers swipe down over the canvas: the default gesture of the canvas edit menu. */
    private fun threeFingerSwipe() {
        // Puts three fingers down 100 px apart; the pointer index sits in the action's index bits
        // (1 shl 8 is 256, 2 shl 8 is 512). One MOVE then shifts all three 200 px down, and no UP
        // is sent.
        compose.runOnUiThread {
            val view = CanvasTouchView.activeTouchView!!
            val t = SystemClock.uptimeMillis()
            val y = view.height / 3f
            touch(view, MotionEvent.ACTION_DOWN, t, 500f, y)
            touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), t + 5, 500f, y, 600f, y)
            touch(view, MotionEvent.ACTION_POINTER_DOWN or (2 shl 8), t + 10, 500f, y, 600f, y, 700f, y)
            touch(view, MotionEvent.ACTION_MOVE, t + 30, 500f, y + 200f, 600f, y + 200f, 700f, y + 200f)
        }
        compose.settle(vm)
    }

    @Test
    fun canvasEditMenuCopiesAndPastesAStroke() {
        newCanvas()
        stroke()
        val layerCount = vm.layers.size
        // The edit menu is opened by the three-finger swipe twice, once for Copy and once for
        // Paste.
        threeFingerSwipe()
        compose.onNodeWithText("Copy").performClick(); compose.settle(vm)
        threeFingerSwipe()
        compose.onNodeWithText("Paste").performClick(); compose.settle(vm)
        // Paste adds exactly one layer, makes it current, names it "Pasted layer", and it must
        // carry the copied stroke at the centre.
        assertEquals(layerCount + 1, vm.layers.size)
        assertEquals("Pasted layer", vm.layers[vm.currentLayerIndex].name)
        assertNotEquals(0, layerPixel(cx, cy))
    }
}
