/*
 * Prepares brush preset storage: it initializes diagnostics under the app files directory, copies
 * bundled assets, migrates and bootstraps the first returned directory, then returns both
 * directories.
 */
package com.ralvalor.paint.core

import com.ralvalor.paint.core.brushstore.BrushDiagnostics
import java.io.File

internal class LoadBrushPresetsDirsBody(
    private val model: PaintViewModel,
) {
    fun invoke(): Pair<File, File> {
        val filesDir = model.appContext.filesDir
        BrushDiagnostics.init(filesDir)
        val dirs = copyBundledBrushAssets(model)
        migrateDuplicatedPresetParams(model, dirs.first)
        bootstrapBrushStore(model, dirs.first)
        return dirs
    }
}
