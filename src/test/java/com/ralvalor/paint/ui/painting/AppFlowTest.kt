/*
 * A Robolectric UI test drives MainActivity through a full round trip: from the home page it
 * creates a canvas, draws a line through the active touch view, backs out with Save and reopens
 * the project from the gallery. The view model taken from the activity holds the page and document
 * name that each step checks, and every UI action is followed by a settle or a wait before the
 * next assertion.
 */
package com.ralvalor.paint.ui.painting

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From the start: home, create, a new canvas, a stroke, back with save, and the project opens again. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class AppFlowTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it applies before MainActivity is
     * launched.
     */
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeCreateDrawSaveAndReopen() {
        val vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        assertEquals(Page.HOME, vm.currentPage)
        compose.onNodeWithContentDescription("New canvas").performClick()
        // More than one node can carry the text "Create", so the first one is clicked.
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
        assertEquals(Page.PAINTING, vm.currentPage)

        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
        // The canvas centre, e.g. a 1920 x 1080 canvas gives (960, 540).
        val (x, y) = RalvalorCoreBridge.canvasWidth() / 2 to RalvalorCoreBridge.canvasHeight() / 2
        val drawn = layerPixel(x, y)
        assertNotEquals(0, drawn)

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Save").performClick()
        // Idling the main looper inside the wait lets the save finish and return to the home page.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); vm.currentPage == Page.HOME }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(vm.docName).fetchSemanticsNodes().isNotEmpty() }

        // A blank 10 x 10 document replaces the one in the engine, so the last check passes only
        // if reopening loads the saved pixels.
        RalvalorCoreBridge.newDocument(10, 10, 0)
        compose.onNodeWithText(vm.docName).performClick()
        compose.settle(vm)
        assertEquals(Page.PAINTING, vm.currentPage)
        assertEquals(drawn, layerPixel(x, y))
    }
}
