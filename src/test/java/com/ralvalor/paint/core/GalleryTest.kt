/*
 * Exercises the project gallery in PaintViewModel against real files. Each .revp is a minimal zip
 * holding only meta.json, plus an optional recording entry. The list, rename, move, folder, delete
 * and duplicate helpers are checked by the names they leave.
 */
package com.ralvalor.paint.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.ralvalor.paint.model.Project
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val vm = PaintViewModel(ApplicationProvider.getApplicationContext<Application>())
    private val dir = projectDir(vm)

    /**
     * The meta gives the width, a height of 600 and two layers, the second animated. With
     * recording set, an empty PaintRecorder.ENTRY_EVENTS entry is added, which the list reports as
     * hasRecording.
     */
    private fun revp(path: String, width: Int, recording: Boolean = false) = File(dir, path).apply {
        parentFile!!.mkdirs()
        ZipOutputStream(outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("meta.json"))
            zip.write("""{"width":$width,"height":600,"layers":[{},{"animated":true}]}""".toByteArray())
            if (recording) zip.putNextEntry(ZipEntry(PaintRecorder.ENTRY_EVENTS))
        }
    }

    private fun names() = vm.buildProjectList().map { it.name }

    @Test
    fun listsRenamesMovesAndDeletes() {
        revp("Old.revp", 800).setLastModified(1_000_000L)
        revp("New.revp", 1000, recording = true).setLastModified(2_000_000L)
        revp("Stack/Inner.revp", 500)
        assertEquals(listOf("Stack", "New", "Old"), names())
        // Index 1 is New, so its meta must give width 1000, two layers and the animation and
        // recording flags.
        val new = vm.buildProjectList()[1]
        assertEquals(1000, new.width)
        assertEquals(2, new.layerCount)
        assertTrue(new.isAnimation && new.hasRecording)

        vm.renameProject(new, "Renamed")
        vm.moveProjects(vm.buildProjectList().filter { it.name == "Renamed" }, File(dir, "Stack"))
        assertEquals(listOf("Stack", "Old"), names())
        // first() is the Stack folder; inside it, the moved Renamed sits beside Inner.
        vm.setCurrentFolder(vm.buildProjectList().first())
        assertEquals(setOf("Inner", "Renamed"), names().toSet())

        vm.setCurrentFolder(null)
        // With the root current again, first() is still Stack, so deleting it removes the folder
        // and both projects in it, leaving only Old.
        vm.deleteProject(vm.buildProjectList().first())
        assertEquals(listOf("Old"), names())
    }

    @Test
    fun duplicatingAnEmptyOrMissingFileCopiesNothing() = kotlinx.coroutines.runBlocking {
        val empty = File(dir.apply { mkdirs() }, "Empty.revp").apply { writeBytes(ByteArray(0)) }
        // copyNameFor returns null both for a zero-byte file and for a path that does not exist,
        // and the listing below shows that no copy was written.
        assertEquals(null, copyNameFor(Project("Empty", 1, 1, 0, empty.path), "copy"))
        assertEquals(null, copyNameFor(Project("Gone", 1, 1, 0, File(dir, "Gone.revp").path), "copy"))
        assertEquals(listOf("Empty.revp"), dir.list()!!.toList())
    }
}
