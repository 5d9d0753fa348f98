/*
 * Drives HomeScreen in a bare activity over two saved projects, one at the root and one in a Stack
 * folder. It checks the long-press menu's Duplicate and Rename by the files left in the project
 * directory, then opens the folder and a project inside it.
 */
package com.ralvalor.paint.ui.home

import android.app.Application
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.ui.painting.ownApplication
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class HomeScreenTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val vm = PaintViewModel(ApplicationProvider.getApplicationContext<Application>())

    /**
     * Polls for up to 5 s until at least one node shows exactly this text. Gallery updates arrive
     * asynchronously, so each step waits for its result before the next tap.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun menuActionsFoldersAndOpening() {
        // One 600 × 400 red document is saved to both paths, so the Inner project opened at the
        // end must report that size.
        RalvalorCoreBridge.newDocument(600, 400, Color.RED)
        for (path in listOf("Sky.revp", "Stack/Inner.revp")) {
            RalvalorCoreBridge.saveRevp(File(projectDir(vm), path).absolutePath, "{}", ByteArray(0))
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { HomeScreen(vm) }
        waitFor("Sky")

        // A long press opens the item's menu of actions.
        compose.onNodeWithText("Sky").performTouchInput { longClick() }
        compose.onNodeWithText("Duplicate").performClick()
        // The duplicate appears under the original name with " copy" appended.
        waitFor("Sky copy")

        compose.onNodeWithText("Sky copy").performTouchInput { longClick() }
        compose.onNodeWithText("Rename").performClick()
        // The rename dialog's single text field has its content replaced with Sea.
        compose.onNode(hasSetTextAction()).performTextReplacement("Sea")
        compose.onNodeWithText("Confirm").performClick()
        waitFor("Sea")
        // After the duplicate and rename, the root holds Sea.revp beside the original and the
        // folder, and no file named after "Sky copy" is left.
        assertEquals(setOf("Sea.revp", "Sky.revp", "Stack"), projectDir(vm).list()!!.toSet())

        compose.onNodeWithText("Stack").performClick()
        waitFor("Inner")
        compose.onNodeWithText("Inner").performClick()
        // Tapping a project inside the folder switches to the painting page with the project's
        // saved size.
        assertEquals(Page.PAINTING to (600 to 400), vm.currentPage to (vm.docWidth to vm.docHeight))
    }
}
