/*
 * Enumerates the guide overlay modes, each carrying a fixed display title string.
 */
package com.ralvalor.paint.model

enum class GuideMode(val title: String) {
    OFF("关闭"),
    GRID_2D("2D 网格"),
    ISOMETRIC("等距网格"),
    PERSPECTIVE("透视参考"),
    SYMMETRY("对称镜像")
}
