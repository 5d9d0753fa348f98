/*
 * Lists the panels a drag can target, with NONE meaning no target.
 */
package com.ralvalor.paint.ui.painting

enum class DragTargetPanel {
    NONE, TOPBAR, TOOLRAIL, SLIDERRAIL
}
