/*
 * Builds MainActivity by hand through Robolectric for each test, makes an 800 x 600 canvas, and
 * opens each quick window from the all-tools panel. Each test then checks the view-model and the
 * engine's layer pixels. The windows covered are quick actions, a favourite brush, a colour pick
 * from the colour square and the OKLCH hue field, and a colour dragged from the pinned panel.
 * Other tests check that window places survive a newly built PaintViewModel, are pulled back
 * inside a smaller screen, and stop at the left edge when a window is dragged. activity is
 * lateinit and set only by open, so open must run before the screenshot or anything else uses it.
 */
package com.ralvalor.paint.ui.painting

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.BrushParams
import com.ralvalor.paint.core.KppHelper
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.brushstore.BrushStoreFlags
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.handleOrientationChange
import com.ralvalor.paint.model.OklchColor
import com.ralvalor.paint.model.QuickAction
import com.ralvalor.paint.screenshot
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** The quick windows, each opened as its tool opens it: an action, a favourite brush, a colour, an OKLCH pick; their places kept. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class QuickWindowsTest {
    /**
     * Order 0 clears the factory's cached Application before any activity here is built.
     */
    @get:Rule(order = 0) val ownApplication = ownApplication()
    /**
     * An empty rule: the activity is built by open, and the rule still finds and drives its
     * compose content.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity

    /**
     * The provider returns the PaintViewModel that the activity's screen uses. The canvas is
     * created on the UI thread and the test settles before the first tap.
     */
    private fun open(): PaintViewModel {
        val vm = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it })[PaintViewModel::class.java]
        compose.runOnUiThread { vm.createNewCanvas(800, 600) }
        compose.settle(vm)
        return vm
    }

    /** Taps the tool [label] in the all-tools panel (More tools). */
    private fun tool(vm: PaintViewModel, label: String) {
        // Each tap is followed by settle so the panel and then the window are composed before the
        // next lookup.
        compose.onNodeWithContentDescription("More tools").performClick(); compose.settle(vm)
        compose.onNodeWithContentDescription(label).performClick(); compose.settle(vm)
    }

    /**
     * Paints the line, opens Quick actions, and taps the window's Undo; the canvas centre (400,
     * 300) must be empty again.
     */
    @Test
    fun quickActionUndoesAStroke() {
        val vm = open()
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
        assertNotEquals(0, layerPixel(400, 300))
        tool(vm, "Quick actions")
        // The window's Undo is the last of the two (the top bar has one too).
        compose.onAllNodesWithContentDescription("Undo").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.settle(vm)
        assertEquals(0, layerPixel(400, 300))
    }

    /**
     * Writes two brush presets as .kpp files and marks both favourite while the eraser is the
     * current tool. Picking one in the Quick brush window must switch back to the brush with that
     * preset selected, and must not change the preset list.
     */
    @Test
    fun favouriteBrushIsAppliedAndListEdits() {
        // An 8 x 8 blank PNG is the picture each preset file wraps.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        for (name in listOf("Fine Pen", "Wide Wash")) {
            // The preset file is named after its preset, e.g. "Fine Pen.kpp", inside
            // filesDir/paintoppresets.
            File(app.filesDir, "paintoppresets").apply { mkdirs() }.resolve("$name.kpp")
                .writeBytes(KppHelper.updateKppBytes(png, name, BrushParams(size = 4.0, opacity = 1.0)))
        }
        // Set before open() creates the activity and its view-model.
        BrushStoreFlags.setEnabled(app, false)
        val vm = open()
        // Loads may finish later, so up to 100 settles are spent waiting; the loop stops as soon
        // as both presets are listed.
        for (i in 0 until 100) { if (vm.brushPresets.size == 2) break; compose.settle(vm) }
        compose.runOnUiThread {
            vm.toggleFavoriteBrush("Wide Wash")
            vm.toggleFavoriteBrush("Fine Pen")
            // The eraser is made current so the test can see the favourite pick switch the tool
            // back to "brush".
            vm.currentToolId = "eraser"
        }
        tool(vm, "Quick brush")
        compose.onNodeWithContentDescription("Wide Wash").performClick()
        compose.settle(vm)
        assertEquals("brush", vm.currentToolId)
        assertEquals(vm.brushPresets.first { it.name == "Wide Wash" }.index, vm.brushPresetIndex)
        assertTrue(vm.brushPresets.size == 2)
    }

    /**
     * Picks red near the colour square's corner and checks the next stroke paints it. It then sets
     * the OKLCH hue to 140 and checks that stroke gets the gamut-clipped result.
     */
    @Test
    fun quickColourAndOklchSetTheNextStrokesColour() {
        val vm = open()
        val view = CanvasTouchView.activeTouchView!!
        tool(vm, "Quick color")
        // A picture of the screen draws the page with the window's blurred glass on it; the tap after it still goes through.
        val shot = File("target/screens/quick-colour.png").also { compose.runOnUiThread { screenshot(activity, it) } }
        // Several nodes are described as Square; filterToOne keeps the single one without a click
        // action and fails if there are more.
        val square = compose.onAllNodesWithContentDescription("Square").filterToOne(!hasClickAction())
        // Reads the screenshot 10 px in from the square's right and top edges. The bounds are in
        // window pixels, which match the screenshot at the mdpi scale the config sets.
        val corner = square.fetchSemanticsNode().boundsInWindow.let { BitmapFactory.decodeFile(shot.path).getPixel(it.right.toInt() - 10, it.top.toInt() + 10) }
        assertTrue(Integer.toHexString(corner), Color.red(corner) > 200 && Color.green(corner) < 60 && Color.blue(corner) < 60)
        // Near the square's top right corner: the hue (red) at nearly full saturation and value.
        square.performTouchInput { click(Offset(width - 10f, 10f)) }
        compose.settle(vm)
        // brushColor is a colour string that Color.parseColor accepts, e.g. "#FF0000".
        val red = Color.parseColor(vm.brushColor)
        assertTrue(vm.brushColor, Color.red(red) > 200 && Color.green(red) < 30 && Color.blue(red) < 30)
        compose.runOnUiThread { drawLine(view) }
        compose.settle(vm)
        // The stroke passes through the document centre (400, 300) of the 800 x 600 canvas, where
        // it must carry exactly the picked colour.
        assertEquals(red, layerPixel(400, 300))

        tool(vm, "Quick color")
        tool(vm, "Quick OKLCH")
        // Taps the value whose text contains "H "; the only node that then accepts text is the hue
        // field, and the IME action commits the 140 typed into it.
        compose.onNodeWithText("H ", substring = true).performClick()
        val field = compose.onNode(androidx.compose.ui.test.hasSetTextAction())
        field.performTextInput("140")
        field.performImeAction()
        compose.settle(vm)
        // The expected colour keeps red's OKLCH lightness and chroma, sets the hue to 140 and
        // clips to gamut; the hex strings must match exactly.
        val picked = OklchColor.fromRgbInt(red).let { OklchColor(it.l, it.c, 140f).clipToGamut() }
        assertEquals(picked.toHex(), vm.brushColor)
        compose.runOnUiThread { drawLine(view) }
        compose.settle(vm)
        assertEquals(Color.parseColor(picked.toHex()), layerPixel(400, 300))
    }

    /**
     * Places and open states set on one view-model must show up in a newly built one. A later turn
     * to a narrower screen must pull the colour window back inside it.
     */
    @Test
    fun placesAreKeptAfterARestartAndFollowTheScreen() {
        val vm = open()
        tool(vm, "Quick color")
        tool(vm, "Quick actions")
        assertTrue(vm.quickColorWindowX >= 0f)
        // The orientation call uses the same 1280 x 800 size the config gives, so the 900, 500
        // place is not moved before being read back.
        compose.runOnUiThread { vm.quickColorWindowX = 900f; vm.quickColorWindowY = 500f; vm.handleOrientationChange(true, 1280f, 800f, 1f) }
        val restarted = PaintViewModel(app)
        assertTrue(restarted.quickColorWindowOpen)
        assertEquals(900f, restarted.quickColorWindowX)
        assertEquals(vm.quickActionWindowX, restarted.quickActionWindowX)
        // Opening the windows leaves the quick action list at its defaults.
        assertEquals(QuickAction.DEFAULT_ACTIONS, restarted.quickActions)
        // A turn to a smaller screen moves a window back inside it.
        compose.runOnUiThread { vm.handleOrientationChange(false, 800f, 1280f, 1f) }
        // After the turn to 800 wide, the window's right edge lands on the screen's edge; for
        // example, a width of 300 puts X at 500.
        assertEquals(800f - vm.quickColorWindowWidth, vm.quickColorWindowX)
    }

    /**
     * Drags the pinned panel's green swatch onto the canvas and drops it at the screen centre. The
     * empty layer is one region, so both the centre and the corner (5, 5) must come out green.
     */
    @Test
    fun colourDraggedFromThePinnedPanelFillsTheRegionUnderTheDrop() {
        val vm = open()
        compose.runOnUiThread { vm.brushColor = "#00FF00"; vm.isColorPanelPinned = true }
        compose.settle(vm)
        // The swatch sits left of the panel's close button (the top bar has the other one).
        val close = compose.onAllNodesWithContentDescription("Close")[1].fetchSemanticsNode().boundsInRoot
        // The swatch is looked for 25 px left of the close button's left edge, at its vertical
        // centre.
        val swatch = Offset(close.left - 8f - 17f, close.center.y)
        compose.onRoot().performTouchInput {
            down(swatch)
            // Ten moves go in equal tenths from the swatch to (640, 400), the centre of the 1280 x
            // 800 screen; the last move lands exactly there.
            for (i in 1..10) moveTo(swatch + (Offset(640f, 400f) - swatch) * (i / 10f))
            up()
        }
        compose.settle(vm)
        assertEquals(Color.GREEN, layerPixel(400, 300))
        assertEquals(Color.GREEN, layerPixel(5, 5))
    }

    /**
     * Dragging the Quick brush window's grip to x 0 and beyond must leave its stored X at exactly
     * 0.
     */
    @Test
    fun aWindowDraggedPastTheLeftEdgeStopsThere() {
        val vm = open()
        tool(vm, "Quick brush")
        // On a landscape screen the grip tops the window's column, above the pencil and close buttons.
        val close = compose.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().last().boundsInRoot
        val grip = Offset(close.center.x, close.top - 28f - 12f)
        // Each move scales the grip's x down by a tenth until it reaches 0, and y stays fixed.
        compose.onRoot().performTouchInput { down(grip); for (i in 1..10) moveTo(Offset(grip.x * (1 - i / 10f), grip.y)); up() }
        compose.settle(vm)
        assertEquals(0f, vm.quickBrushWindowX)
    }
}
