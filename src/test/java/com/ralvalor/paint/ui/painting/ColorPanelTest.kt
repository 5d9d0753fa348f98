package com.ralvalor.paint.ui.painting

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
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
    @get:Rule val compose = createEmptyComposeRule()
    private val vm = PaintViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun pickedColourPaintsTheNextStroke() {
        vm.createNewCanvas(800, 600)
        vm.createNewPalette("Test", listOf("#FF0000"))
        vm.colorPanelTab = 3
        var panelOpen by mutableStateOf(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            Box {
                PaintingScreen(vm)
                if (panelOpen) ColorPanel(vm, onClose = { panelOpen = false })
            }
        }
        compose.settle(vm)

        compose.onNodeWithContentDescription("#FF0000").performClick(); compose.settle(vm)
        assertEquals("#FF0000", vm.brushColor)

        panelOpen = false; compose.settle(vm)
        compose.runOnUiThread { drawLine(CanvasTouchView.activeTouchView!!) }
        compose.settle(vm)
        assertEquals(0xFFFF0000.toInt(), layerPixel(400, 300))
    }
}
