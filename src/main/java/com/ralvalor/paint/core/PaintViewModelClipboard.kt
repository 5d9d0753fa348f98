/*
 * Runs canvas copy, cut and paste through RalvalorCoreBridge and keeps a cached bitmask of which
 * of these the core currently allows. Both functions return early while canvasEditBusy is set or
 * renderHandler is null, so only one clipboard operation is in flight at a time.
 * editCanvasClipboard checks the mask that refreshCanvasEditCapabilities stored, runs the
 * operation in runCore, shows a toast, and then calls refreshCanvasEditCapabilities again.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.R

internal fun PaintViewModel.refreshCanvasEditCapabilities() {
    if (canvasEditBusy || renderHandler == null) return
    canvasEditBusy = true
    // The mask is cleared at once, so editCanvasClipboard rejects every action until a new query
    // result is stored.
    canvasEditCapabilities = 0
    var capabilities = 0
    var clipboardAvailable = false
    runCore(
        false,
        {
            canvasEditCapabilities = capabilities
            canvasClipboardAvailable = clipboardAvailable
            canvasEditBusy = false
        }
    ) {
        capabilities = RalvalorCoreBridge.canvasClipboardCapabilities()
        // This is set only after the bridge call, so it stays false if that call does not
        // complete.
        clipboardAvailable = true
    }
}

internal fun PaintViewModel.editCanvasClipboard(cut: Boolean = false, paste: Boolean = false) {
    if (canvasEditBusy || renderHandler == null) return
    // Capability bits: 1 = copy, 2 = cut, 4 = paste
    val capabilityMask = when {
        paste -> 4
        cut -> 2
        else -> 1
    }
    // If a paste is requested while the mask is 3 (copy and cut), 3 and 4 gives 0, and the
    // function returns without recording anything or calling the core.
    if ((canvasEditCapabilities and capabilityMask) == 0) return
    canvasEditBusy = true
    if (recorder.recording) {
        recorder.toolOp(
            if (paste) 45
            else if (cut) 44
            else 43
        )
    }
    var ok = false
    val pastedLayerName = appContext.getString(R.string.canvas_edit_pasted_layer)
    runCore(
        cut || paste,
        {
            // Busy is cleared before the refresh at the end of this block, because
            // refreshCanvasEditCapabilities would return early on its own busy guard.
            canvasEditBusy = false
            if (ok) {
                if (cut || paste) {
                    // A paste adds a layer, so the previous multi-layer selection is dropped.
                    if (paste) selectedLayerIndices = emptySet()
                    notifyLayerChanged(rebuildStack = true)
                }
                showActionToast(
                    if (paste) R.string.canvas_edit_pasted
                    else if (cut) R.string.canvas_edit_cut_done else R.string.canvas_edit_copied,
                    R.drawable.ic_copy
                )
            } else {
                showActionToast(R.string.canvas_edit_failed, R.drawable.ic_copy)
            }
            // The capabilities are queried again after every attempt, whether it succeeded or
            // failed.
            refreshCanvasEditCapabilities()
        }
    ) {
        if (paste) {
            val layerIndex = RalvalorCoreBridge.pasteCanvasClipboard()
            ok = layerIndex >= 0
            if (ok) RalvalorCoreBridge.setLayerName(layerIndex, pastedLayerName)
        } else {
            ok = RalvalorCoreBridge.copyCanvasToClipboard(cut)
        }
    }
}
