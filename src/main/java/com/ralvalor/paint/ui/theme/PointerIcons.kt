package com.ralvalor.paint.ui.theme

import android.content.Context
import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/** The system arrow pointer (API 24+), else Compose's default icon. */
fun systemDefaultPointerIcon(context: Context): PointerIcon =
    if (Build.VERSION.SDK_INT >= 24) {
        PointerIcon(android.view.PointerIcon.getSystemIcon(context, android.view.PointerIcon.TYPE_ARROW))
    } else PointerIcon.Default

/** Shows the system arrow while a mouse or stylus hovers this element. */
fun Modifier.systemHoverIcon(context: Context): Modifier = pointerHoverIcon(systemDefaultPointerIcon(context))
