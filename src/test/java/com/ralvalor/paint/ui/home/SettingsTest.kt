/*
 * Tests settings pages through the UI: a toggle that persists into a fresh PaintViewModel, a
 * language choice that survives an activity restart, pressure-curve editing with close points, and
 * local backup export and restore through the document picker. Tests that launch MainActivity
 * fetch its own view model through ViewModelProvider, shadowing the class field vm. Tall screen
 * qualifiers keep the rows that are tapped clear of the floating bottom bar.
 */
package com.ralvalor.paint.ui.home

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.LocalBackupStatus
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.ui.painting.ownApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = PaintViewModel(app)

    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun settingChangedOnTheSettingsTabIsKept() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { HomeScreen(vm) }
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("General")
        compose.onNodeWithText("General").performClick()
        waitFor("Ask to save on exit")
        // The setting starts on, and one tap on its row turns it off.
        assertTrue(vm.promptSaveOnExit)
        compose.onNodeWithText("Ask to save on exit").performClick()
        compose.waitForIdle()
        assertFalse(vm.promptSaveOnExit)
        // A new view model on the same application also reads false, so the change reached stored
        // settings, not just this instance.
        assertFalse(PaintViewModel(app).promptSaveOnExit)
    }

    @Test
    fun languageChosenOnTheGeneralPageShowsItsTextAfterARestart() {
        /** Bottom bar's Settings → General → the language picker, which shows [current]. */
        fun openPicker(settings: String, general: String, current: String) {
            // The labels are parameters so the same steps work in English and, after the switch,
            // in Japanese.
            compose.onNodeWithContentDescription(settings).performClick()
            waitFor(general); compose.onNodeWithText(general).performClick()
            waitFor(current); compose.onNodeWithText(current).performClick(); compose.waitForIdle()
        }
        val first = ActivityScenario.launch(MainActivity::class.java)
        openPicker("Settings", "General", "Follow system")
        // Choosing Japanese relabels the UI at once: General becomes 一般, and the Settings button's
        // description becomes 設定.
        compose.onNodeWithText("Japanese").performClick()
        waitFor("一般")
        compose.onNodeWithContentDescription("設定").assertExists()
        // Closing and relaunching the activity shows whether the choice was stored: the new screen
        // must come up in Japanese.
        first.close()
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("ギャラリー")
        // The picker now shows the current language as 日本語, and 英語 switches back to English.
        openPicker("設定", "一般", "日本語")
        compose.onNodeWithText("英語").performClick()
        waitFor("General")
        compose.onNodeWithContentDescription("Settings").assertExists()
    }

    @Test
    @Config(qualifiers = "h2400dp") // "Edit curve" clear of the floating bottom bar
    fun pressureCurvePointBetweenCloseNeighboursKeepsItsXWhenDragged() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This is MainActivity's own view model, the one whose pressure points the curve editor
        // changes.
        val vm = ViewModelProvider(activity)[PaintViewModel::class.java]
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Stylus")
        compose.onNodeWithText("Stylus").performClick()
        waitFor("Edit curve")
        compose.onNodeWithText("Edit curve").performClick()
        waitFor("Drag the points to change the curve")
        // The curve's area starts 8 px under the hint, at its left edge. Points at x 100 and 105 px
        // (less than 0.04 of its width apart), then one added between them and dragged.
        val hint = compose.onNodeWithText("Drag the points to change the curve")
        // Touch offsets are relative to the hint node's top-left, so the y values are this top
        // plus a margin into the curve area.
        val top = hint.fetchSemanticsNode().size.height + 8f
        // The assertions expect five points after these three touches, with the one placed between
        // the two taps at index 2.
        hint.performTouchInput { click(Offset(100f, top + 20f)) }
        hint.performTouchInput { click(Offset(105f, top + 140f)) }
        // down without up places the middle point at x 102.5 and holds it, so its position can be
        // read before the drag.
        hint.performTouchInput { down(Offset(102.5f, top + 80f)) }
        compose.waitForIdle()
        val added = vm.pressureControlPoints[2]
        // The point is dragged 10 px right, past the neighbour at 105, and 20 px up. The asserts
        // require its x to stay the same and its y to grow, so moving up on screen raises the
        // curve value.
        hint.performTouchInput { moveBy(Offset(10f, -20f)); up() }
        compose.waitForIdle()
        assertEquals(5, vm.pressureControlPoints.size)
        assertEquals(added.x, vm.pressureControlPoints[2].x)
        assertTrue(vm.pressureControlPoints[2].y > added.y)
    }

    /** Answers the document picker that the sync page just opened with [file]. */
    private fun pick(activity: MainActivity, file: File) {
        // The sync page starts the picker for a result; the shadow hands back its intent with
        // RESULT_OK and a file Uri.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    @Config(qualifiers = "h1400dp") // the sync row clear of the floating bottom bar
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun backupExportedAndRestoredFromTheSyncPage() {
        RalvalorCoreBridge.newDocument(300, 200, Color.BLUE)
        val project = File(projectDir(vm), "Kept.revp")
        RalvalorCoreBridge.saveRevp(project.absolutePath, "{}", ByteArray(0))
        val bytes = project.readBytes()
        val backup = File(app.cacheDir, "backup.zip")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(activity)[PaintViewModel::class.java]
        // Each poll idles the main looper so that backup work posted there runs; the status must
        // reach the given value within 10 s.
        fun waitStatus(status: LocalBackupStatus) = compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle(); vm.localBackupState.status == status
        }
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("Backup and restore")
        compose.onNodeWithText("Backup and restore").performClick()
        waitFor("Export local backup")
        compose.onNodeWithText("Export local backup").performClick()
        // Export local backup opens a dialog, and its Export button launches the picker.
        compose.onNodeWithText("Export").performClick()
        pick(activity, backup)
        waitStatus(LocalBackupStatus.EXPORT_SUCCESS)

        // The project is deleted, so the restore must bring back exactly the bytes it had.
        project.delete()
        compose.onNodeWithText("Restore local backup").performClick()
        pick(activity, backup)
        waitStatus(LocalBackupStatus.READY_TO_RESTORE)
        // Picking a file only brings the state to READY_TO_RESTORE; this confirmation performs the
        // restore.
        compose.onNodeWithText("Restore").performClick()
        waitStatus(LocalBackupStatus.RESTORE_SUCCESS)
        assertTrue(bytes.contentEquals(project.readBytes()))
        assertEquals(listOf("Kept"), vm.projects.map { it.name })

        // A plain text file is not a backup, so the restore fails and a toast reports that the
        // file could not be read.
        val notBackup = File(app.cacheDir, "notes.txt").apply { writeText("no backup") }
        compose.onNodeWithText("Restore local backup").performClick()
        pick(activity, notBackup)
        waitStatus(LocalBackupStatus.RESTORE_FAILED)
        assertEquals("Could not read the backup file", ShadowToast.getTextOfLatestToast())
    }
}
