/*
 * Click callback that only records its file in the shared delete-request state and never deletes
 * anything itself.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.runtime.MutableState
import java.io.File

internal class FileDeleteRequest(
    private val file: File,
    private val fileToDelete: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        fileToDelete.value = file
    }
}
