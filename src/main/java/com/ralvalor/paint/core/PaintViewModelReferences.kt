/*
 * Keeps each project's reference images and their view (tab, zoom, pan) in referenceStore, and
 * keeps the floating reference window's layout and display toggles in shared preferences. Store
 * reads and writes that restore or import images run on the IO dispatcher under referenceIoMutex,
 * so they cannot interleave. Their results are applied to the view model on the main thread. A
 * reference's profile is the name bound to its project path, falling back to the path itself.
 * Decoded bitmaps are cached process-wide by absolute file path.
 */
package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.viewModelScope

import com.ralvalor.paint.model.ReferenceViewState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs under referenceIoMutex and wraps any thrown error in a failed Result, so callers see
 * failures only as a Result. A path with no bound profile is bound to fallbackProfile first, so
 * later lookups find it.
 */
private suspend fun CoroutineScope.restoreLocalProjectResult(
    model: PaintViewModel,
    path: String,
    fallbackProfile: String
): Result<Triple<String, List<File>, ReferenceViewState>> =
    model.referenceIoMutex.withLock {
        runCatching {
            // Stops before touching the store if the launching job was already cancelled.
            ensureActive()
            val profile = model.referenceStore.profile(path) ?: fallbackProfile.also {
                model.referenceStore.bind(path, it)
            }
            Triple(profile, model.referenceStore.images(profile), model.referenceStore.state(profile))
        }
    }

/** The reference profile of the open project: the one bound to its file, else its own path. */
private val PaintViewModel.referenceProfile: String
    get() = referenceStore.profile(currentProjectPath) ?: currentProjectPath

/** Shows the open project's reference images and the view its window was left in. */
fun PaintViewModel.restoreProjectReferences() {
    // The path is captured before the switch to IO, so the check below can compare against it.
    val path = currentProjectPath
    viewModelScope.launch(Dispatchers.IO) {
        restoreLocalProjectResult(this@restoreProjectReferences, path, path).onSuccess { (_, images, state) ->
            withContext(Dispatchers.Main) {
                // Drops the result if another project was opened while IO ran, so its images are
                // not overwritten with stale ones.
                if (currentProjectPath != path) return@withContext
                referenceImages = images
                referenceZoom = state.zoom
                referencePanX = state.panX
                referencePanY = state.panY
            }
        }
    }
}

/** Copies the images at [uris] into the project's references (at most [MAX_REFERENCE_IMAGES] in all) and shows them. */
fun PaintViewModel.importReferenceImages(uris: List<Uri>) {
    // The profile is resolved on the calling thread, before currentProjectPath can change.
    val profile = referenceProfile
    viewModelScope.launch(Dispatchers.IO) {
        val images = referenceIoMutex.withLock {
            val dir = referenceStore.imageDir(profile).apply { mkdirs() }
            // With 2 free slots and 5 URIs, only the first two are tried. A full or overfull store
            // gives a negative room, which is clamped to 0 because take rejects negative counts.
            val room = MAX_REFERENCE_IMAGES - referenceStore.images(profile).size
            uris.take(room.coerceAtLeast(0)).forEach { uri ->
                val bmp = ImageImportHelper.decodeUriSafely(appContext, uri) ?: return@forEach
                File(dir, "ref_${System.currentTimeMillis()}_${System.nanoTime() % 100000}.png").outputStream().use {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            // The list is re-read after writing, so it includes the new files as well as earlier
            // ones.
            referenceStore.images(profile)
        }
        withContext(Dispatchers.Main) {
            referenceImages = images
            // Switches to the first tab and opens the window so the imported images are visible.
            referenceActiveTab = 0
            referenceWindowOpen = true
            persistReferenceState()
        }
    }
}

/** Back to the fitted view: no zoom, pan or rotation. */
fun PaintViewModel.resetReferenceTransform() {
    referenceZoom = 1f
    referenceRotation = 0f
    referencePanX = 0f
    referencePanY = 0f
    persistReferenceState()
}

/** Saves the reference window (place, size, tab, bars, flip, greyscale) and the project's view of its images. */
fun PaintViewModel.persistReferenceState() {
    prefs().edit()
        .putBoolean("reference_open", referenceWindowOpen)
        .putFloat("reference_x", referenceWindowX).putFloat("reference_y", referenceWindowY)
        .putFloat("reference_w", referenceWindowWidth).putFloat("reference_h", referenceWindowHeight)
        .putInt("reference_tab", referenceActiveTab)
        .putBoolean("reference_bars_collapsed", referenceBarsCollapsed)
        .putBoolean("reference_flipped", referenceIsFlipped)
        .putBoolean("reference_grayscale", referenceIsGrayscale)
        .putBoolean("reference_allow_rotation", referenceAllowRotation)
        .apply()
    // Without an open project there is no profile to save the per-project view under, so only the
    // window layout is stored.
    if (currentProjectPath.isNotEmpty()) {
        referenceStore.saveState(referenceProfile, ReferenceViewState(referenceActiveTab, referenceZoom, referencePanX, referencePanY))
    }
}

internal fun PaintViewModel.restoreReferenceWindowState() {
    val p = prefs()
    referenceWindowOpen = p.getBoolean("reference_open", false)
    // -1 marks a window position that was never saved.
    referenceWindowX = p.getFloat("reference_x", -1f)
    referenceWindowY = p.getFloat("reference_y", -1f)
    // Missing width and height keep the current values as their defaults.
    referenceWindowWidth = p.getFloat("reference_w", referenceWindowWidth)
    referenceWindowHeight = p.getFloat("reference_h", referenceWindowHeight)
    referenceActiveTab = p.getInt("reference_tab", 0)
    referenceBarsCollapsed = p.getBoolean("reference_bars_collapsed", false)
    referenceIsFlipped = p.getBoolean("reference_flipped", false)
    referenceIsGrayscale = p.getBoolean("reference_grayscale", false)
    referenceAllowRotation = p.getBoolean("reference_allow_rotation", true)
}

/**
 * Nothing in this file removes entries, so each decoded image stays in memory once read.
 */
private val referenceBitmaps = HashMap<String, Bitmap>()

/** The decoded reference image [file] (kept once read). */
fun referenceBitmap(file: File): Bitmap? = synchronized(referenceBitmaps) {
    // A failed decode is not cached, so it is attempted again on the next call.
    referenceBitmaps[file.absolutePath] ?: BitmapFactory.decodeFile(file.absolutePath)?.also { referenceBitmaps[file.absolutePath] = it }
}

/** The project's own reference image that [uri] points to, or null when it is another image. */
fun PaintViewModel.projectReferenceBitmap(uri: Uri): Bitmap? =
    referenceImages.firstOrNull { Uri.fromFile(it) == uri }?.let { referenceBitmap(it) }
