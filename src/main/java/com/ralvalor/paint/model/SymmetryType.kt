package com.ralvalor.paint.model

/** Symmetry modes; [title] is the display name. */
enum class SymmetryType(val title: String) {
    /**
     * Titles are display text only. Branch on the constant, not its title.
     */
    VERTICAL("垂直对称"),

    HORIZONTAL("水平对称"),

    QUADRANT("四分象限"),

    RADIAL("径向(8瓣)"),
    ;
}
