package com.ralvalor.paint.core

import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Create page: opening it, leaving it, and starting a blank canvas from the chosen size.

/** Opens the create page (the home page's "+" button). */
fun goCreate(vm: PaintViewModel) {
    vm.currentPage = Page.CREATE
}

/** Back to the home page. */
fun goHome(vm: PaintViewModel) {
    vm.currentPage = Page.HOME
}

/**
 * Starts a new document of [width] x [height] at [dpi] (a white background and one empty layer) and
 * opens the painting page. The document is named after the time it was made.
 */
fun PaintViewModel.createNewCanvas(width: Int, height: Int, dpi: Int = 300) {
    RalvalorCoreBridge.newDocument(width, height, Color.WHITE)
    docName = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    docWidth = width
    docHeight = height
    docDpi = dpi
    canvasCreatedTime = System.currentTimeMillis()
    elapsedSeconds = 0L
    totalStrokes = 0
    modified = false
    syncLayersFromNative()
    currentPage = Page.PAINTING
}
