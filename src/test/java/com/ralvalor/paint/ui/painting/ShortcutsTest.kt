/*
 * Checks, in MainActivity under Robolectric, that hardware keys on the painting page reach its
 * shortcuts, including one rebound through the Settings tab, and that the Deselect and Switch to
 * last tool quick actions act on the view model. Each test first calls newCanvas(), which builds
 * the activity and creates a canvas through the UI. key() then dispatches down and up events to
 * the decor view of a window, and a dialog's window is used when the dialog has focus.
 */
package com.ralvalor.paint.ui.painting

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.model.QuickAction
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Keyboard shortcuts on the painting page, and the quick actions "Deselect" and "Switch to last tool", from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ShortcutsTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    /**
     * Empty rule, because newCanvas builds the activity itself with Robolectric; the rule then
     * finds its Compose content.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var vm: PaintViewModel

    private fun newCanvas() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[PaintViewModel::class.java]
        compose.onNodeWithContentDescription("New canvas").performClick()
        // Several nodes carry the text "Create"; the first is clicked.
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
    }

    /** Presses and releases [code] with [meta] held, as [window] hands a hardware key to its activity or dialog. */
    private fun key(code: Int, meta: Int = 0, window: Window = activity.window) {
        compose.runOnUiThread {
            // Event and down times are 0 and the repeat count is 0, so each call is a single fresh
            // press; the up event completes it, as a real key would.
            window.decorView.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))
            window.decorView.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta))
        }
        compose.settle(vm)
    }

    @Test
    fun ctrlZUndoesAStrokeAndCtrlShiftZRedoesIt() {
        newCanvas()
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
        val cx = RalvalorCoreBridge.canvasWidth() / 2
        val cy = RalvalorCoreBridge.canvasHeight() / 2
        assertNotEquals(0, layerPixel(cx, cy))
        // Both the generic and the left-key Ctrl flags are set, as a left Ctrl key press reports
        // them.
        val ctrl = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        key(KeyEvent.KEYCODE_Z, ctrl)
        assertEquals(0, layerPixel(cx, cy))
        // The same Z with Shift added to Ctrl redoes the stroke.
        key(KeyEvent.KEYCODE_Z, ctrl or KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON)
        assertNotEquals(0, layerPixel(cx, cy))
    }

    @Test
    fun aKeyReboundOnTheSettingsTabRunsItsShortcutAndTheOldKeyNoLonger() {
        newCanvas()
        compose.onNodeWithContentDescription("Settings").performClick(); compose.settle(vm)
        compose.onNodeWithText("Settings").performClick(); compose.settle(vm)
        compose.onNode(hasText("Eraser") and hasClickAction()).performScrollTo().performClick(); compose.settle(vm)
        // The rebinding dialog waits for a key on its own window, so Q goes there and not to the
        // activity.
        key(KeyEvent.KEYCODE_Q, window = ShadowDialog.getLatestDialog().window!!)
        compose.onNodeWithText("Confirm").performClick(); compose.settle(vm)
        // After Eraser is rebound to Q, E no longer changes the tool from brush.
        key(KeyEvent.KEYCODE_E)
        assertEquals("brush", vm.currentToolId)
        key(KeyEvent.KEYCODE_Q)
        assertEquals("eraser", vm.currentToolId)
    }

    @Test
    fun quickActionsDeselectAndSwitchBackToTheLastTool() {
        newCanvas()
        // The quick action window's list, as its editor leaves it with the two actions added.
        compose.runOnUiThread { vm.quickActions = listOf(QuickAction.DESELECT, QuickAction.LAST_TOOL) }
        key(KeyEvent.KEYCODE_M)
        assertEquals("select_rect", vm.currentToolId)
        compose.runOnUiThread {
            val v = CanvasTouchView.activeTouchView!!
            val t = SystemClock.uptimeMillis()
            // A drag from 100 px up-left of the centre to 100 px down-right, making a 200x200
            // selection.
            touch(v, MotionEvent.ACTION_DOWN, t, v.width / 2f - 100f, v.height / 2f - 100f)
            touch(v, MotionEvent.ACTION_MOVE, t + 10, v.width / 2f + 100f, v.height / 2f + 100f)
            touch(v, MotionEvent.ACTION_UP, t + 20, v.width / 2f + 100f, v.height / 2f + 100f)
        }
        compose.settle(vm)
        assertTrue(vm.hasSelection)
        compose.onNodeWithContentDescription("More tools").performClick(); compose.settle(vm)
        compose.onNodeWithContentDescription("Quick actions").performClick(); compose.settle(vm)
        compose.onNodeWithContentDescription("Deselect").performClick(); compose.settle(vm)
        assertFalse(vm.hasSelection)
        compose.onNodeWithContentDescription("Switch to last tool").performClick(); compose.settle(vm)
        // The tool before select_rect was brush, so switching back restores it.
        assertEquals("brush", vm.currentToolId)
    }
}
