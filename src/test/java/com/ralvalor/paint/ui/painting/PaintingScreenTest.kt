package com.ralvalor.paint.ui.painting

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.ViewModelProvider
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.loadProject
import com.ralvalor.paint.core.toggleViewFlipHorizontal
import com.ralvalor.paint.model.Project
import com.ralvalor.paint.ui.painting.canvas.CanvasTouchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The painting page's jobs: draw a stroke, undo/redo, pinch-zoom, flip, save on leaving, open again. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class PaintingScreenTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val vm = PaintViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun drawUndoZoomSaveAndOpen() {
        vm.createNewCanvas(800, 600)
        val created = vm.canvasCreatedTime
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PaintingScreen(vm) }
        compose.settle(vm)
        val view = CanvasTouchView.activeTouchView!!
        val cx = view.width / 2f
        val cy = view.height / 2f

        // One finger draws a line through the canvas's centre.
        compose.runOnUiThread { drawLine(view) }
        compose.settle(vm)
        assertNotEquals(0, layerPixel(400, 300))
        assertEquals(1, vm.totalStrokes)
        assertTrue(vm.displayTiles.published != null)

        compose.onNodeWithContentDescription("Undo").performClick(); compose.settle(vm)
        assertEquals(0, layerPixel(400, 300))
        compose.onNodeWithContentDescription("Redo").performClick(); compose.settle(vm)
        assertNotEquals(0, layerPixel(400, 300))

        // Two fingers spreading to twice their distance zoom the view to 2x and draw nothing.
        compose.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            touch(view, MotionEvent.ACTION_DOWN, t, cx - 50f, cy)
            touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), t + 5, cx - 50f, cy, cx + 50f, cy)
            touch(view, MotionEvent.ACTION_MOVE, t + 20, cx - 100f, cy, cx + 100f, cy)
            touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl 8), t + 30, cx - 100f, cy, cx + 100f, cy)
            touch(view, MotionEvent.ACTION_UP, t + 40, cx - 100f, cy)
        }
        compose.settle(vm)
        assertEquals(2f, view.canvasZoom, 0.01f)
        assertEquals(1, vm.totalStrokes)

        // The view flip reaches the canvas.
        compose.runOnUiThread { vm.toggleViewFlipHorizontal() }
        compose.settle(vm)
        assertTrue(view.canvasFlipX)

        // Back asks about the unsaved changes; saving writes the project and goes home.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Save").performClick()
        for (i in 0 until 100) {
            if (vm.currentPage == Page.HOME) break
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(Page.HOME, vm.currentPage)
        val file = File(vm.currentProjectPath)
        assertTrue(file.isFile)

        // Opened again from its file, the project shows its layers and the line.
        compose.runOnUiThread {
            RalvalorCoreBridge.newDocument(10, 10, 0)
            loadProject(vm, Project(vm.docName, 800, 600, 300, file.absolutePath))
        }
        compose.settle(vm)
        assertEquals(Page.PAINTING, vm.currentPage)
        assertEquals(listOf("Background", "Layer 1"), vm.layers.map { it.name })
        assertNotEquals(0, layerPixel(400, 300))
        // It keeps the time it was made and its stroke count.
        assertEquals(created to 1, vm.canvasCreatedTime to vm.totalStrokes)
    }
}

/** The current layer's pixel at (x, y) in the engine. */
internal fun layerPixel(x: Int, y: Int): Int {
    val b = Bitmap.createBitmap(RalvalorCoreBridge.canvasWidth(), RalvalorCoreBridge.canvasHeight(), Bitmap.Config.ARGB_8888)
    RalvalorCoreBridge.renderLayerCanvas(RalvalorCoreBridge.currentLayerIndex(), b)
    return b.getPixel(x, y)
}

internal fun touch(view: CanvasTouchView, action: Int, t: Long, vararg xy: Float) {
    val n = xy.size / 2
    val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1]; pressure = 1f } }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
}

/** One finger draws a 200 px line through the view's centre, or [dy] px below it. */
internal fun drawLine(view: CanvasTouchView, dy: Float = 0f) {
    val cx = view.width / 2f
    val cy = view.height / 2f + dy
    val t = SystemClock.uptimeMillis()
    touch(view, MotionEvent.ACTION_DOWN, t, cx - 100f, cy)
    for (i in 1..10) touch(view, MotionEvent.ACTION_MOVE, t + i * 10, cx - 100f + i * 20f, cy)
    touch(view, MotionEvent.ACTION_UP, t + 120, cx + 100f, cy)
}

/**
 * The library's shared view-model factory keeps the first Application it served (and so that
 * test's files and settings), so each test class puts this rule before its activity's
 * (`@get:Rule(order = 0)`): the test's activities then get the test's own Application.
 */
internal fun ownApplication(): TestRule = object : ExternalResource() {
    override fun before() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Lets the render thread and the main thread finish what they have. */
internal fun ComposeTestRule.settle(vm: PaintViewModel) = repeat(5) {
    vm.renderHandler?.let { shadowOf(it.looper).idle() }
    Thread.sleep(20)
    waitForIdle()
}
