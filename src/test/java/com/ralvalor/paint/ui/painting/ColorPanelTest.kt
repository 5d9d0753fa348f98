/*
 * Drives the colour panel and the painting screen together inside one Robolectric
 * ComponentActivity with native graphics, against a PaintViewModel built directly from the
 * application rather than taken from a ViewModelProvider. One test picks a palette swatch and then
 * draws through the active CanvasTouchView, reading the layer pixel at the canvas centre. The
 * other finds the HSV wheel from the positions of its S, V and 100% labels and taps points on it.
 * Each UI step is followed by compose.settle(vm) before the next assertion.
 */
package com.ralvalor.paint.ui.painting

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.createNewPalette
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import com.ralvalor.paint.ui.painting.panels.ColorPanel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Colour: a colour picked in the colour panel becomes the brush colour and the next stroke's colour. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ColorPanelTest {
    /**
     * Order 0 makes this the outer rule, so ownApplication() is in place before the compose rule
     * starts.
     */
    @get:Rule(order = 0) val ownApplication = ownApplication()
    /**
     * An empty compose rule, because each test builds its own activity and calls setContent
     * itself.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val vm = PaintViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun pickedColourPaintsTheNextStroke() {
        // An 800 by 600 canvas puts its centre at (400, 300), the pixel read after the stroke.
        vm.createNewCanvas(800, 600)
        vm.createNewPalette("Test", listOf("#FF0000"))
        vm.colorPanelTab = 3
        // Held in Compose state so that setting it false later recomposes the Box without the
        // panel.
        var panelOpen by mutableStateOf(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Box {
                PaintingScreen(vm)
                if (panelOpen) ColorPanel(vm, onClose = { panelOpen = false })
            }
        }
        compose.settle(vm)

        // The swatch is found by its hex string as content description, so tab 3 has to be the one
        // listing the palette just created.
        compose.onNodeWithContentDescription("#FF0000").performClick(); compose.settle(vm)
        assertEquals("#FF0000", vm.brushColor)

        panelOpen = false; compose.settle(vm)
        // drawLine sends its events straight to the active CanvasTouchView on the UI thread; that
        // view exists only once PaintingScreen has been composed.
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
        // Opaque red at the canvas centre shows that the line crosses the centre and was painted
        // in the picked colour.
        assertEquals(0xFFFF0000.toInt(), layerPixel(400, 300))
    }

    @Test
    fun wheelKeepsTheBrightnessSetOnItsSlider() {
        vm.createNewCanvas(800, 600)
        vm.brushColor = "#FF0000"
        // Tab 0 is the one with the wheel and its S and V sliders found below.
        vm.colorPanelTab = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Box { PaintingScreen(vm); ColorPanel(vm, onClose = {}) } }
        compose.settle(vm)

        // The wheel's rows: a label, a track 6 px on from it, the value text; the disc sits above S.
        val s = compose.onNodeWithText("S", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        val v = compose.onNodeWithText("V", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // Pure red sits at 100% saturation and 100% brightness, so more than one "100%" text
        // exists; the rightmost right edge is taken as the wheel's right side.
        val right = compose.onAllNodesWithText("100%", useUnmergedTree = true).fetchSemanticsNodes().maxOf { it.boundsInRoot.right }
        val w = right - s.left
        // Worked example: with S.left 100, right 300 and S.top 500, w is 200 and the disc centre
        // is (200, 394).
        val centre = Offset(s.left + w / 2f, s.top - 6f - w / 2f)
        fun tap(at: Offset) { compose.onRoot().performTouchInput { click(at) }; compose.settle(vm) }

        tap(centre)
        // The disc centre has no saturation, so at full brightness it gives white.
        assertEquals("#FFFFFF", vm.brushColor)
        // The V track is taken to run from 6 px past the V label to 40 px short of the right edge;
        // the tap lands 30% along it.
        tap(Offset(v.right + 6f + (right - 40f - v.right - 6f) * 0.3f, v.center.y))
        val grey = vm.brushColor.substring(1, 3)
        // Pairing the two checks needs all three channels equal and the grey below FF, meaning the
        // slider lowered the brightness.
        assertEquals("#$grey$grey$grey" to false, vm.brushColor to (grey == "FF"))
        // Half way out on the disc the saturation is 50%, at the brightness the slider set.
        tap(centre + Offset(w * 0.2f, 0f))
        // The red channel still equals the grey, so tapping the wheel left the brightness the
        // slider set.
        assertEquals(grey, vm.brushColor.substring(1, 3))
    }
}
