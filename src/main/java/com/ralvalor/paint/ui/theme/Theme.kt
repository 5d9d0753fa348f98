/*
 * Holds the active palette in Compose state, so reassigning it recomposes its readers.
 */
package com.ralvalor.paint.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Theme {
    var current: AppColors by mutableStateOf(morandiColors)
}
