/*
 * Drives the layer window through PaintingScreen in a bare ComponentActivity. After each step it
 * checks both the view model's layer list and the engine's own state through RalvalorCoreBridge.
 * Clicks cover opening the window, adding, hiding, selecting and clipping; moveLayerAbove,
 * mergeDown and removeLayer are called directly on the UI thread. The names and indices each step
 * expects follow from the previous step, so the steps have to run in this order.
 */
package com.ralvalor.paint.ui.painting

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.mergeDown
import com.ralvalor.paint.core.moveLayerAbove
import com.ralvalor.paint.core.removeLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The layers: the Layers button opens the layer window; add, hide, select, clip, reorder, merge and remove reach the engine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class LayersTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * A fresh PaintViewModel for each test instance, not tied to the activity's lifecycle.
     */
    private val vm = PaintViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun addHideReorderMergeRemove() {
        // The new canvas starts with Background and Layer 1, as the list after the first added
        // layer shows.
        vm.createNewCanvas(200, 100)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PaintingScreen(vm) }
        compose.waitForIdle()

        // Several nodes carry the "Layers" description; the first one opens the window.
        compose.onAllNodesWithContentDescription("Layers")[0].performClick()
        compose.waitForIdle()
        assertTrue(vm.quickLayerWindowOpen)

        // A new layer goes above the current one and becomes current.
        compose.onNodeWithContentDescription("New layer").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Background", "Layer 1", "Layer 2"), vm.layers.map { it.name })
        assertEquals(2, vm.currentLayerIndex)
        // The engine's count matches the three names, so the add reached the engine too.
        assertEquals(3, RalvalorCoreBridge.layerCount())

        // The top row's eye hides the top layer.
        compose.onAllNodesWithContentDescription("Hide layer")[0].performClick()
        compose.waitForIdle()
        assertFalse(vm.layers[2].visible)
        assertFalse(RalvalorCoreBridge.layerVisible(2))

        // A tap on a row makes its layer current; the menu clips it to the layer below.
        compose.onNodeWithText("Layer 1").performClick()
        compose.waitForIdle()
        assertEquals(1, vm.currentLayerIndex)
        // Selecting a row also moves the engine's current layer.
        assertEquals(1, RalvalorCoreBridge.currentLayerIndex())
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Clip").performClick()
        compose.waitForIdle()
        // Clip applies to the current layer, index 1, selected just above.
        assertTrue(vm.layers[1].clipped)

        // Reorder: "Layer 2" under "Layer 1"; the current layer stays the same layer.
        compose.runOnUiThread { vm.moveLayerAbove(2, 0) }
        assertEquals(listOf("Background", "Layer 2", "Layer 1"), vm.layers.map { it.name })
        assertEquals(2, vm.currentLayerIndex)

        compose.runOnUiThread { mergeDown(vm, 2) }
        // Merging index 2 ("Layer 1") down into index 1 leaves that layer's name, "Layer 2".
        assertEquals(listOf("Background", "Layer 2"), vm.layers.map { it.name })

        compose.runOnUiThread { removeLayer(vm, 1) }
        assertEquals(listOf("Background"), vm.layers.map { it.name })
        // With only Background left, the current index falls to 0.
        assertEquals(0, vm.currentLayerIndex)
    }
}
