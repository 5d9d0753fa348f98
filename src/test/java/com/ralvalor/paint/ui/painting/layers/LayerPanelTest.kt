package com.ralvalor.paint.ui.painting.layers

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.addGroupLayer
import com.ralvalor.paint.core.addLayer
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.undo
import com.ralvalor.paint.ui.painting.ownApplication
import com.ralvalor.paint.ui.painting.quicklayer.collectLayers
import com.ralvalor.paint.ui.painting.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** The full layer panel: opened from the quick layer window; drag reordering, blend modes, curves, gradient map, cancel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class LayerPanelTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var vm: PaintViewModel
    private val lower = 0xFF804080.toInt()
    private val upper = 0xFF40C040.toInt()

    /** A 100 x 100 canvas: white background, "Layer 1" all [lower], "Layer 2" all [upper] (current); the panel opened from the quick layer window's menu. */
    private fun openPanel() {
        vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        compose.runOnUiThread {
            vm.createNewCanvas(100, 100)
            fill(lower)
            vm.addLayer()
            fill(upper)
        }
        compose.settle(vm)
        // The window's open state is kept in the settings, so it may already be open.
        if (!vm.quickLayerWindowOpen) compose.onAllNodesWithContentDescription("Layers")[0].performClick()
        compose.settle(vm)
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Layer settings").performClick()
        compose.settle(vm)
        assertTrue(vm.layerPanelOpen)
        // The quick window's rows carry the same names: closed, only the panel's rows are dragged.
        compose.runOnUiThread { vm.quickLayerWindowOpen = false }
        compose.settle(vm)
    }

    /** A long press on the panel's row [name], moved by [dy] px and let go. */
    private fun drag(name: String, dy: Float) {
        val row = compose.onAllNodesWithText(name, useUnmergedTree = true).onLast()
        row.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(500)
        row.performTouchInput { moveBy(Offset(0f, dy / 2)); moveBy(Offset(0f, dy / 2)); up() }
        compose.settle(vm)
    }

    private fun fill(color: Int) = RalvalorCoreBridge.stampBitmap(0, 0, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(color) })

    private fun composite(): Int = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { RalvalorCoreBridge.renderToBuffer(it, true, null) }.getPixel(50, 50)

    private fun layer(index: Int): Int = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { RalvalorCoreBridge.renderLayerCanvas(index, it) }.getPixel(50, 50)

    private fun assertColor(expected: Int, actual: Int) = listOf(16, 8, 0).forEach {
        assertTrue("${Integer.toHexString(expected)} != ${Integer.toHexString(actual)}", abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 1)
    }

    @Test
    fun dragPutsTheTopLayerUnderTheOther() {
        openPanel()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(upper, composite())
        // A long press on "Layer 2" lifts it; dropped on the lower half of "Layer 1", it goes under it.
        drag("Layer 2", 68f)
        assertEquals(listOf("Background", "Layer 2", "Layer 1"), vm.layers.map { it.name })
        assertEquals(lower, composite())
    }

    @Test
    fun multiplyBlendsByItsRule() {
        openPanel()
        compose.onNodeWithText("Multiply").performClick()
        compose.settle(vm)
        assertEquals("multiply", vm.layers[2].blendMode)
        assertColor(Color.rgb(0x80 * 0x40 / 255, 0x40 * 0xC0 / 255, 0x80 * 0x40 / 255), composite())
    }

    /** The panel's Filters, Curves: the curves graph over the selected layer. */
    private fun openCurves() {
        openPanel()
        compose.onNodeWithContentDescription("Filters").performClick()
        compose.onNodeWithText("Curves").performClick()
        compose.settle(vm)
    }

    @Test
    fun invertedCurvesPreviewAndCancelRestores() {
        openCurves()
        // The curve's ends dragged from (0, 0) and (255, 255) to (0, 255) and (255, 0): the graph's
        // corners, 14 px inside its box (484, 416)-(796, 728) on this screen.
        compose.onRoot().performTouchInput {
            down(Offset(498f, 714f)); moveTo(Offset(498f, 560f)); moveTo(Offset(498f, 420f)); up()
            down(Offset(782f, 430f)); moveTo(Offset(782f, 580f)); moveTo(Offset(782f, 724f)); up()
        }
        compose.settle(vm)
        assertColor(Color.rgb(0xBF, 0x3F, 0xBF), layer(2))
        compose.onNodeWithContentDescription("Cancel").performClick()
        compose.settle(vm)
        assertEquals(upper, layer(2))
    }

    @Test
    fun curveTapsCrowdingAPointInXAddNone() {
        openCurves()
        // The screen point of curve value (x, y): the graph's inner 284 px square has (0, 0) at (498, 714).
        fun at(x: Float, y: Float) = Offset(498f + x * 284f / 255f, 714f - y * 284f / 255f)
        // A point at (64, 128); then taps far below and above it but less than 1 from it in x, the
        // last one dragged sideways.
        compose.onRoot().performTouchInput {
            down(at(64f, 128f)); up()
            down(at(64.5f, 0f)); up()
            down(at(64.25f, 255f)); moveBy(Offset(10f, 0f)); up()
        }
        compose.settle(vm)
        // Red 0x40 = 64 goes through the one point to 128.
        assertEquals(0x80.toFloat(), Color.red(layer(2)).toFloat(), 1f)
    }

    @Test
    fun gradientMapColoursByLuminanceAndApplyKeepsIt() {
        openPanel()
        compose.onNodeWithContentDescription("Filters").performClick()
        compose.onNodeWithText("Gradient map").performClick()
        compose.settle(vm)
        // Luminance of 0x40C040 is 139; the default stops' colour there.
        val expected = generateGradientLUTFromStops(FilterAdjustState().customGradStops, false)[139]
        assertColor(expected, layer(2))
        compose.onNodeWithContentDescription("Apply").performClick()
        compose.settle(vm)
        assertEquals(null, vm.filterTargetIndices)
        assertColor(expected, layer(2))
        compose.runOnUiThread { vm.undo() }
        assertEquals(upper, layer(2))
    }

    @Test
    fun dragIntoAGroupAndOutAgain() {
        openPanel()
        compose.runOnUiThread { vm.addGroupLayer() }
        compose.onNodeWithContentDescription("Back").performClick()
        // Dropped on the middle of the group's row, "Layer 2" goes into the group.
        drag("Layer 2", -44f)
        assertEquals(listOf("Background" to 0, "Layer 1" to 0, "Group 1" to 0, "Layer 2" to 1), vm.layers.map { it.name to it.depth })
        assertEquals(listOf("Group 1", "Layer 2", "Layer 1", "Background"), collectLayers(vm, 0, vm.layers.size, -1).map { it.name })
        // Dropped on the upper half of "Layer 1", it leaves the group and sits above "Layer 1".
        drag("Layer 2", 47f)
        assertEquals(listOf("Background" to 0, "Layer 1" to 0, "Layer 2" to 0, "Group 1" to 0), vm.layers.map { it.name to it.depth })
    }

    @Test
    fun selectedLayersDraggedIntoAGroupKeepTheirOrder() {
        openPanel()
        compose.runOnUiThread { vm.addGroupLayer() }
        compose.onNodeWithContentDescription("Back").performClick()
        // A swipe right past 48 px selects a row.
        for (name in listOf("Layer 1", "Layer 2")) {
            compose.onAllNodesWithText(name, useUnmergedTree = true).onLast().performTouchInput { down(center); repeat(4) { moveBy(Offset(30f, 0f)) }; up() }
            compose.settle(vm)
        }
        assertEquals(setOf(1, 2), vm.selectedLayerIndices)
        // Both dropped on the middle of the group's row go into it, "Layer 1" still under "Layer 2".
        drag("Layer 2", -44f)
        assertEquals(listOf("Background" to 0, "Group 1" to 0, "Layer 1" to 1, "Layer 2" to 1), vm.layers.map { it.name to it.depth })
    }

    @Test
    fun pinchOnAScrolledListMergesThePinchedRows() {
        openPanel()
        compose.runOnUiThread { repeat(8) { vm.addLayer() } }
        compose.onNodeWithContentDescription("Back").performClick()
        // Eleven 52 px rows in a list at most 420 px tall, scrolled to its last row.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(10)
        compose.settle(vm)
        fun centre(name: String) = compose.onAllNodesWithText(name, useUnmergedTree = true).onLast().fetchSemanticsNode().boundsInRoot.center
        val upperRow = centre("Layer 2")
        val lowerRow = centre("Layer 1")
        // Two fingers on "Layer 2" and "Layer 1" brought together merge "Layer 2" down.
        compose.onRoot().performTouchInput {
            down(0, upperRow); down(1, lowerRow)
            val mid = (upperRow + lowerRow) / 2f
            updatePointerTo(0, mid); updatePointerTo(1, mid); move()
            up(0); up(1)
        }
        compose.settle(vm)
        assertEquals(listOf("Background", "Layer 1") + (3..10).map { "Layer $it" }, vm.layers.map { it.name })
    }

    @Test
    fun steffenCurveStaysBetweenItsPoints() {
        val pts = listOf(Offset(0f, 0f), Offset(100f, 200f), Offset(150f, 200f), Offset(255f, 255f))
        for (x in 100..150) assertEquals(200f, evaluateSteffenSpline(pts, x.toFloat()), 0.01f)
        assertEquals(0f, evaluateSteffenSpline(pts, -10f), 0f)
    }
}
