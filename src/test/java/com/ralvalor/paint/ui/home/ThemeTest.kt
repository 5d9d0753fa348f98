package com.ralvalor.paint.ui.home

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.screenshot
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import com.ralvalor.paint.ui.painting.ownApplication
import com.ralvalor.paint.ui.painting.settle
import com.ralvalor.paint.ui.theme.Theme
import com.ralvalor.paint.ui.theme.morandiColors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Settings → Theme: the accent swatch tints the app, the canvas-background swatch the painting page's backdrop. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ThemeTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @After fun palette() { Theme.current = morandiColors } // the next test's process starts with it

    /** The screen's colour at (x, y) of the activity's window. */
    private fun pixel(activity: MainActivity, name: String, x: Int, y: Int): Int {
        val file = File("target/screens/theme-$name.png")
        screenshot(activity, file)
        return BitmapFactory.decodeFile(file.path).getPixel(x, y)
    }

    /** The bottom bar's "+" button: a point of its accent disc left of the plus sign. */
    private fun plusButton(activity: MainActivity, name: String): Int {
        val c = compose.onNodeWithContentDescription("New canvas").fetchSemanticsNode().boundsInWindow.center
        return pixel(activity, name, c.x.toInt() - 18, c.y.toInt())
    }

    /** Settings → Theme, then the [index]th swatch: accents 0-5, then DEFAULT and the canvas backgrounds 6-10. */
    private fun swatches(vararg index: Int) {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onAllNodesWithText("Theme")[0].performClick()
        compose.waitForIdle()
        val swatch = hasClickAction() and SemanticsMatcher("38 dp high") { it.size.height == 38 }
        index.forEach { compose.onAllNodes(swatch)[it].performClick() }
        compose.waitForIdle()
    }

    /** A new canvas; the colour of its backdrop above the document. */
    private fun newCanvas(activity: MainActivity, vm: PaintViewModel, name: String): Int {
        compose.onNodeWithContentDescription("New canvas").performClick()
        compose.onAllNodesWithText("Create")[0].performClick()
        compose.settle(vm)
        val view = CanvasTouchView.activeTouchView!!
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return pixel(activity, name, at[0] + view.width / 2, at[1] + view.height / 40)
    }

    @Test
    fun accentAndCanvasBackgroundSwatchesColourTheApp() {
        val vm = ViewModelProvider(compose.activity)[PaintViewModel::class.java]
        assertEquals(morandiColors.accent.toArgb(), plusButton(compose.activity, "home"))
        swatches(2, 10)
        assertEquals(0xFF8FA382.toInt(), plusButton(compose.activity, "accent"))
        assertEquals(0xFF2B2B2B.toInt(), newCanvas(compose.activity, vm, "backdrop"))

        // A restart: a new process, its view model read from the stored settings.
        compose.activityRule.scenario.close()
        Theme.current = morandiColors
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            compose.waitForIdle()
            assertEquals(0xFF8FA382.toInt(), plusButton(activity, "restart"))
            swatches(6)
            assertEquals(morandiColors.canvasBg.toArgb(), newCanvas(activity, ViewModelProvider(activity)[PaintViewModel::class.java], "default"))
        }
    }
}
