/*
 * Runs the Settings tab's stroke stabilizer in MainActivity under Robolectric and compares how
 * many layer rows the same zig-zag paints with Off, Basic and Weighted. zigZagRows draws the path
 * on the active canvas view, counts the painted rows of the current layer with rows(), then undoes
 * the stroke so every run starts on an empty layer. Settings are changed through the tab's buttons
 * and sliders. A new PaintViewModel built on the same application then has to show the Weighted
 * choice and distance again.
 */
package com.ralvalor.paint.ui.painting

import android.app.Application
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.undo
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Settings tab's stroke stabilizer, from MainActivity: Off, Basic at 100%, Weighted at its longest distance. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class StabilizerTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, so the activity is first read inside the test, once the Compose rule has started it.
     */
    private val vm by lazy { ViewModelProvider(compose.activity)[PaintViewModel::class.java] }

    /** Painted rows of the current layer. */
    private fun rows(): Int {
        val b = Bitmap.createBitmap(RalvalorCoreBridge.canvasWidth(), RalvalorCoreBridge.canvasHeight(), Bitmap.Config.ARGB_8888)
        RalvalorCoreBridge.renderLayerCanvas(RalvalorCoreBridge.currentLayerIndex(), b)
        // Counts rows holding at least one non-zero pixel, checking every pixel of the layer.
        return (0 until b.height).count { y -> (0 until b.width).any { b.getPixel(it, y) != 0 } }
    }

    /** Draws a 200 px zig-zag (3 px up and down every 10 px) through the view's centre, undoes it and gives its painted rows. */
    private fun zigZagRows(): Int {
        compose.runOnUiThread {
            val view = CanvasTouchView.activeTouchView!!
            val cx = view.width / 2f
            val cy = view.height / 2f
            val t = SystemClock.uptimeMillis()
            touch(view, MotionEvent.ACTION_DOWN, t, cx - 100f, cy)
            // The factor i % 2 * 2 - 1 alternates +1 and -1: i = 1 gives cy + 3, i = 2 gives cy -
            // 3; i = 20 returns to cy, so the path ends level.
            for (i in 1..20) touch(view, MotionEvent.ACTION_MOVE, t + i * 10, cx - 100f + i * 10f, if (i == 20) cy else cy + (i % 2 * 2 - 1) * 3f)
            touch(view, MotionEvent.ACTION_UP, t + 220, cx + 100f, cy)
        }
        compose.settle(vm)
        // Rows are counted before the undo; the undo clears the layer for the next measurement.
        return rows().also { compose.runOnUiThread { vm.undo() }; compose.settle(vm) }
    }

    /** Taps the stabilizer's slider at its right end (the slider lies under the value's text). */
    private fun sliderToMax(value: String) {
        compose.onNodeWithText(value, useUnmergedTree = true).performTouchInput { click(Offset(width - 2f, height + 20f)) }
        compose.settle(vm)
    }

    @Test
    fun basicStraightensAZigZagAndWeightedMakesItASegmentThatIsKeptAfterARestart() {
        compose.onNodeWithContentDescription("New canvas").performClick()
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
        compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
        compose.onNodeWithText("Settings").performClick(); compose.settle(vm)

        compose.onNodeWithText("Off", useUnmergedTree = true).performClick(); compose.settle(vm)
        val off = zigZagRows()
        compose.onNodeWithText("Basic", useUnmergedTree = true).performClick(); compose.settle(vm)
        // The label is built from the current value so it matches whatever percent the tab shows.
        sliderToMax("${(vm.strokeStabilizer * 100).toInt()}%")
        // 1f is the 100% end of the slider.
        assertEquals(1f, vm.strokeStabilizer, 0.001f)
        val basic = zigZagRows()
        assertTrue("off $off, basic $basic", basic < off)

        compose.onNodeWithText("Weighted", useUnmergedTree = true).performClick(); compose.settle(vm)
        // After Weighted is chosen, strokeSmoothingType reads 2.
        assertEquals(2, vm.strokeSmoothingType)
        sliderToMax("${vm.strokeSmoothnessDistanceMin.toInt()}px")
        assertEquals(300.0, vm.strokeSmoothnessDistanceMin, 0.01)
        // A straight segment from the start to the lift covers the rows of a flat line.
        val weighted = zigZagRows()
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }; compose.settle(vm)
        // drawLine's straight stroke is drawn on the emptied layer, and its row count must equal
        // the weighted zig-zag's.
        assertEquals(rows(), weighted)
        assertTrue("basic $basic, weighted $weighted", weighted < basic)

        var restarted: PaintViewModel? = null
        // Built on the UI thread with the same application; it must report the same type and
        // distance without any UI step, so both settings outlive the first instance.
        compose.runOnUiThread { restarted = PaintViewModel(vm.appContext as Application) }
        assertEquals(2, restarted!!.strokeSmoothingType)
        assertEquals(300.0, restarted!!.strokeSmoothnessDistanceMin, 0.01)
    }
}
