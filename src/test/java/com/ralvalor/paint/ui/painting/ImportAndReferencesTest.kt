/*
 * Covers files that arrive by intent and the reference window, each against a MainActivity built
 * by Robolectric, with the PaintViewModel taken from that activity's ViewModelProvider. png writes
 * a solid 40 by 30 PNG into the cache and returns a file Uri to share as a stream. waitFor polls
 * for work that finishes later. The reference test also registers AlbumProvider under the
 * MediaStore authority, so the image picker reads a one-image album backed by the cache's ref.png.
 */
package com.ralvalor.paint.ui.painting

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.ralvalor.paint.MainActivity
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.createNewCanvas
import com.ralvalor.paint.core.loadProject
import com.ralvalor.paint.core.saveProject
import com.ralvalor.paint.model.Project
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Files sent to MainActivity (an image onto the open canvas, projects and images into the gallery) and the reference window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
class ImportAndReferencesTest {
    @get:Rule(order = 0) val ownApplication = ownApplication()
    /**
     * An empty compose rule, since each activity comes from a Robolectric controller instead.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun png(name: String, color: Int): Uri {
        val file = File(app.cacheDir, name)
        file.outputStream().use {
            // The 40 by 30 size matters: the gallery test expects width 40. eraseColor fills every
            // pixel, and the quality setting has no effect on PNG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return Uri.fromFile(file)
    }

    private fun waitFor(vm: PaintViewModel, until: () -> Boolean) {
        // Up to 150 rounds of settling and idling; it returns without failing when the limit is
        // reached, so a condition that never holds shows up at the following assertion or step.
        for (i in 0 until 150) {
            if (until()) return
            compose.settle(vm)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun imageSentToTheOpenCanvasBecomesALayer() {
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(controller.get())[PaintViewModel::class.java]
        // A 200 by 100 canvas, whose centre is (100, 50).
        compose.runOnUiThread { vm.createNewCanvas(200, 100) }
        compose.settle(vm)
        // Delivers ACTION_SEND to the already running activity as a new intent.
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, png("blue.png", Color.BLUE)))
        compose.settle(vm)
        // The dialog's title and its button read "Import image"; the button inserts the layer.
        compose.onAllNodesWithText("Import image")[1].performClick()
        compose.settle(vm)
        // The inserted layer goes on top and takes the file name without its extension.
        assertEquals(listOf("Background", "Layer 1", "blue"), vm.layers.map { it.name })
        assertEquals(Color.BLUE, layerPixel(100, 50))
        // The 40 by 30 image covers the canvas centre but not (10, 10), which stays transparent.
        assertEquals(0, layerPixel(10, 10))
    }

    @Test
    fun projectAndImageSentFromHomeAreListedInTheGallery() {
        // Creates a 30 by 20 document in the engine, so that saveRevp has a document to write into
        // Sent.revp.
        RalvalorCoreBridge.newDocument(30, 20, Color.WHITE)
        val revp = File(app.cacheDir, "Sent.revp")
        RalvalorCoreBridge.saveRevp(revp.absolutePath, "{}", ByteArray(0))
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(revp), png("photo.png", Color.GREEN)))
        // Here the intent is the launch intent, handled while the activity starts, and not sent
        // with newIntent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val vm = ViewModelProvider(controller.get())[PaintViewModel::class.java]
        waitFor(vm) { vm.projects.map { it.name }.containsAll(listOf("Sent", "photo")) }
        // The imported image becomes a project of the PNG's own width, 40.
        assertEquals(40, vm.projects.first { it.name == "photo" }.width)
    }

    @Test
    fun referenceImageShowsPicksAColourAndStaysWithTheProject() {
        val vm = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().get())[PaintViewModel::class.java]
        compose.runOnUiThread { vm.createNewCanvas(200, 100) }
        compose.settle(vm)
        // The album holds one image; the window's import (the bar's third button) picks it there.
        png("ref.png", Color.rgb(0x33, 0x66, 0x99))
        Robolectric.setupContentProvider(AlbumProvider::class.java, MediaStore.AUTHORITY)
        compose.onNodeWithContentDescription("More tools").performClick(); compose.settle(vm)
        compose.onNodeWithContentDescription("Reference").performClick()
        // The window has been laid out once it reports a non-negative x.
        waitFor(vm) { vm.referenceWindowX >= 0f }
        compose.onRoot().performTouchInput { click(Offset(vm.referenceWindowX + 80f, vm.referenceWindowY + 17f)) }
        // The picker dialog counts as ready when exactly three clickable nodes are inside it; the
        // first is then taken as the album's image.
        waitFor(vm) { compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        compose.onNodeWithText("Confirm").performClick()
        waitFor(vm) { vm.referenceImages.size == 1 }

        // A finger held on the image picks its colour as the brush colour.
        val centre = Offset(vm.referenceWindowX + vm.referenceWindowWidth / 2f, vm.referenceWindowY + 17f + vm.referenceWindowHeight / 2f)
        compose.onRoot().performTouchInput { down(centre); advanceEventTime(700); up() }
        compose.settle(vm)
        // The solid image is rgb(0x33, 0x66, 0x99), so the held finger picks exactly #336699.
        assertEquals("#336699", vm.brushColor)

        // Saved and opened again, the project shows its reference image again.
        var saved = false
        // saveProject reports completion through the callback, which sets the flag waitFor
        // watches.
        compose.runOnUiThread { saveProject(vm, vm.docName) { saved = true } }
        waitFor(vm) { saved }
        compose.runOnUiThread {
            // Clearing the list first means that only the load can bring the reference image back.
            vm.referenceImages = emptyList()
            // Loads from the path that saving left in currentProjectPath.
            loadProject(vm, Project(vm.docName, 200, 100, 300, vm.currentProjectPath))
        }
        waitFor(vm) { vm.referenceImages.size == 1 }
        // waitFor alone does not fail, so the count is asserted here.
        assertEquals(1, vm.referenceImages.size)
    }
}

/** The device album of the test: one image, the cache's ref.png. */
class AlbumProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(projection).apply { addRow(arrayOf(7L, 0L, "ref.png")) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "ref.png"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "image/png"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
