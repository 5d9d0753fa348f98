/*
 * Hosts CreateScreen in a bare ComponentActivity against a PaintViewModel set to Page.CREATE.
 * After each sequence of taps, it checks the view model's state: a size preset opens a blank
 * two-layer canvas, a saved custom preset lands in preferences, and tapping a template opens a
 * copy at the template's size.
 */
package com.ralvalor.paint.ui.create

import android.app.Application
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.TemplateManager
import com.ralvalor.paint.core.prefs
import com.ralvalor.paint.model.CanvasTemplate
import com.ralvalor.paint.ui.painting.ownApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CreateScreenTest {
    /**
     * Order 0 puts the ownApplication rule in place before the compose rule starts.
     */
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = PaintViewModel(app).apply { currentPage = Page.CREATE }

    private fun show() {
        // setup() takes the activity to resumed before setContent, so the compose rule can find
        // the screen's nodes.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { CreateScreen(vm) }
    }

    @Test
    fun presetStartsABlankCanvasAndCustomPresetsPersist() {
        show()
        compose.onNodeWithText("A4").performClick()
        compose.onNodeWithText("Add preset").performClick()
        // Add preset stores the selected A4 size, and its height 3508 must appear in the
        // custom_canvas_presets string.
        assertTrue(vm.prefs().getString("custom_canvas_presets", "")!!.contains("3508"))
        // More than one node shows "Create"; index 0 is the one tapped to create the canvas.
        compose.onAllNodesWithText("Create")[0].performClick()
        assertEquals(Page.PAINTING, vm.currentPage)
        // A4 yields a 2480 × 3508 document holding a Background layer and one Layer 1.
        assertEquals(2480 to 3508, vm.docWidth to vm.docHeight)
        assertEquals(listOf("Background", "Layer 1"), vm.layers.map { it.name })
    }

    @Test
    fun templateTapOpensACopyOfIt() {
        val file = File(TemplateManager.getTemplatesDir(app), "t1.revp")
        // A 600 × 800 red document is saved as the template file, then registered in the Comics
        // category with the same size.
        RalvalorCoreBridge.newDocument(600, 800, Color.RED)
        RalvalorCoreBridge.saveRevp(file.absolutePath, "{}", ByteArray(0))
        TemplateManager.saveTemplateData(
            app, listOf("Comics"), listOf(CanvasTemplate(id = "t1", name = "Red", category = "Comics", filePath = file.absolutePath, width = 600, height = 800)),
        )
        show()
        // The category's label is its name, two spaces and its template count, here 1.
        compose.onNodeWithText("Comics  1").performClick()
        compose.onNodeWithText("Red").performClick()
        // Opening a template completes asynchronously, so the test waits up to 5 s for the page
        // switch.
        compose.waitUntil(5_000) { vm.currentPage == Page.PAINTING }
        // The copy's name begins with the template's name and an underscore.
        assertTrue(vm.docName.startsWith("Red_"))
        assertEquals(600 to 800, vm.docWidth to vm.docHeight)
    }
}
