package com.ralvalor.paint.ui.home

import android.app.Application
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.core.LocalBackupStatus
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.executeExportBackup
import com.ralvalor.paint.core.openExportBackupDialog
import com.ralvalor.paint.core.projectDir
import com.ralvalor.paint.core.startInspectBackup
import com.ralvalor.paint.core.backup.LocalBackupEngine
import com.ralvalor.paint.core.backup.RestoreOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = PaintViewModel(app)

    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitStatus(status: LocalBackupStatus) {
        val end = System.currentTimeMillis() + 10_000
        while (vm.localBackupState.status != status && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(vm.localBackupState.errorMessage, status, vm.localBackupState.status)
    }

    @Test
    fun settingChangedOnTheSettingsTabIsKept() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { HomeScreen(vm) }
        compose.onNodeWithContentDescription("Settings").performClick()
        waitFor("General")
        compose.onNodeWithText("General").performClick()
        waitFor("Ask to save on exit")
        assertTrue(vm.promptSaveOnExit)
        compose.onNodeWithText("Ask to save on exit").performClick()
        compose.waitForIdle()
        assertFalse(vm.promptSaveOnExit)
        assertFalse(PaintViewModel(app).promptSaveOnExit)
    }

    @Test
    fun exportedBackupBringsBackADeletedProject() {
        RalvalorCoreBridge.newDocument(300, 200, Color.BLUE)
        val project = File(projectDir(vm), "Kept.revp")
        RalvalorCoreBridge.saveRevp(project.absolutePath, "{}", ByteArray(0))
        val bytes = project.readBytes()
        val backup = Uri.fromFile(File(app.cacheDir, "backup.zip"))

        vm.openExportBackupDialog()
        vm.executeExportBackup(backup)
        waitStatus(LocalBackupStatus.EXPORT_SUCCESS)

        project.delete()
        vm.startInspectBackup(backup)
        waitStatus(LocalBackupStatus.READY_TO_RESTORE)
        // Robolectric's android.system.Os.rename moves no file, so the restore runs through the
        // engine's replaceFile hook with java.io's rename instead of the view model's default.
        val outcome = app.contentResolver.openInputStream(backup)!!.use {
            LocalBackupEngine.restoreBackup(app.filesDir, null, it, RestoreOptions(vm.localBackupState.selectedRestoreCategories),
                replaceFile = { from, to -> from.renameTo(to) })
        }
        assertEquals(1, outcome.restoredProjects)
        assertTrue(bytes.contentEquals(project.readBytes()))
    }
}
