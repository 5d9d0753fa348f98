/*
 * Exercises the canvas gesture mapping in the real MainActivity. It injects MotionEvents straight
 * into the active CanvasTouchView and reads the results from layer pixels, the view's canvasZoom,
 * view-model fields and whether UI nodes exist. press and pinch post their down and up sequences
 * on the UI thread; between them the main looper's clock is advanced for a hold, and each helper
 * finishes with settle(vm). Because of the shared defaultMapping step, every test starts and ends
 * on GestureConfig().
 */
package com.ralvalor.paint.ui.painting

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.prefs
import com.ralvalor.paint.core.updateBrushColor
import com.ralvalor.paint.model.GestureConfig
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The Settings tab's touch gestures on the canvas, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class GesturesTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    /**
     * Launches MainActivity itself, so the view model has to come from that activity.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, because compose.activity is only available once the rule has started the activity.
     */
    private val vm by lazy { ViewModelProvider(compose.activity)[PaintViewModel::class.java] }
    /**
     * Read again on each use; the !! throws if no canvas view is active yet.
     */
    private val view get() = CanvasTouchView.activeTouchView!!
    /**
     * Canvas pixel coordinates from the engine, used with layerPixel rather than with view
     * positions.
     */
    private val cx get() = RalvalorCoreBridge.canvasWidth() / 2
    private val cy get() = RalvalorCoreBridge.canvasHeight() / 2

    /** The app's prefs outlast a test in this JVM: each test here starts from and leaves the default mapping. */
    @Before @After
    fun defaultMapping() {
        // commit() writes synchronously, so the removed key is already gone before the next test
        // reads the prefs.
        compose.runOnUiThread { vm.prefs().edit().remove("gestureConfig").commit(); vm.gestureConfig = GestureConfig() }
    }

    /** A new canvas with a red line through its centre. */
    private fun newCanvasWithAStroke() {
        compose.onNodeWithContentDescription("New canvas").performClick()
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
        // Both calls run in one UI-thread block, so the line is drawn after the brush colour has
        // changed to red.
        compose.runOnUiThread { updateBrushColor(vm, "#FF0000"); drawLine(view) }
        compose.settle(vm)
    }

    /** [n] fingers 60 px apart in a row [dy] px below the view's centre, down together and up after [holdMs]. */
    private fun press(n: Int, holdMs: Long = 0, dy: Float = 100f) {
        // Even indices are x and odd indices are y, so finger k sits at width/2 + 60k; for n = 3
        // the x offsets are 0, 60 and 120, all at height/2 + dy.
        val xy = FloatArray(n * 2) { if (it % 2 == 0) view.width / 2f + it * 30f else view.height / 2f + dy }
        // copyOf keeps only the first [fingers] pointers, so each event carries exactly the
        // fingers down at that moment.
        fun send(action: Int, fingers: Int) = touch(view, action, SystemClock.uptimeMillis(), *xy.copyOf(fingers * 2))
        // The pointer index goes in the action's high byte (shl 8); the k-th event adds finger k
        // and carries k + 1 pointers.
        compose.runOnUiThread { for (k in 0 until n) send(if (k == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_POINTER_DOWN or (k shl 8), k + 1) }
        // Advancing the main looper's clock by holdMs lets long-press timers fire before the
        // fingers lift; 0 makes it a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        // Fingers lift in reverse order, so only the last event is a plain ACTION_UP with a single
        // pointer.
        compose.runOnUiThread { for (k in n - 1 downTo 0) send(if (k == 0) MotionEvent.ACTION_UP else MotionEvent.ACTION_POINTER_UP or (k shl 8), k + 1) }
        compose.settle(vm)
    }

    /** Two fingers at [from] px either side of the view's centre move to [to] px and lift. */
    private fun pinch(from: Float, to: Float) {
        val x = view.width / 2f
        val y = view.height / 2f
        compose.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            // The fingers start 2 × from apart and end 2 × to apart; the timestamps rise so the
            // move comes after both downs.
            touch(view, MotionEvent.ACTION_DOWN, t, x - from, y)
            touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), t + 5, x - from, y, x + from, y)
            touch(view, MotionEvent.ACTION_MOVE, t + 20, x - to, y, x + to, y)
            touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl 8), t + 30, x - to, y, x + to, y)
            touch(view, MotionEvent.ACTION_UP, t + 40, x - to, y)
        }
        compose.settle(vm)
    }

    @Test
    fun defaultGesturesUndoRedoHideTheBarsPickAColourAndFitTheCanvas() {
        newCanvasWithAStroke()
        press(2)
        // Two fingers undo the stroke, clearing the centre pixel.
        assertEquals(0, layerPixel(cx, cy))
        press(3)
        assertNotEquals(0, layerPixel(cx, cy))
        // Three fingers redo it, and the pixel 100 px below the centre stays empty: the gesture
        // painted nothing there.
        assertEquals(0, layerPixel(cx, cy + 100))
        press(4)
        // Four fingers hide the bars, which removes the Settings button; a second four-finger
        // press brings it back.
        compose.onNodeWithContentDescription("Settings").assertDoesNotExist()
        press(4)
        compose.onNodeWithContentDescription("Settings").assertExists()
        // A long press on the stroke takes its colour and draws nothing.
        compose.runOnUiThread { updateBrushColor(vm, "#0000FF") }
        // A 600 ms single-finger hold at dy 0 rests on the red stroke.
        press(1, holdMs = 600, dy = 0f)
        assertEquals("#FF0000", vm.brushColor)
        assertEquals(1, vm.totalStrokes)
        pinch(50f, 100f)
        // Spreading from 100 to 200 px apart doubles the zoom.
        assertEquals(2f, view.canvasZoom, 0.01f)
        pinch(150f, 30f)
        // Closing from 300 to 60 px apart is a ratio of 0.2, yet the zoom is expected to return to
        // 1.
        assertEquals(1f, view.canvasZoom, 0.01f)
    }

    @Test
    fun clearLayerTakesTheThreeFingerLongPressFromTheQuickMenu() {
        newCanvasWithAStroke()
        compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
        compose.onNodeWithText("Settings").performClick(); compose.settle(vm)
        // Both actions are given the same gesture in turn; the press below shows that Clear layer,
        // assigned last, is the one that runs.
        for (action in listOf("Quick menu", "Clear layer")) {
            compose.onAllNodesWithText(action)[0].performClick(); compose.settle(vm)
            // Only the entry inside the popup matches, not the same text shown on the settings
            // page behind it.
            compose.onNode(hasText("Three-finger long press") and hasAnyAncestor(isPopup())).performSemanticsAction(SemanticsActions.OnClick); compose.settle(vm)
        }
        press(3, holdMs = 600)
        assertEquals(0, layerPixel(cx, cy))
        // The quick menu stays closed, so the gesture no longer opens it.
        assertFalse(vm.canvasEditMenuOpen)
    }
}
