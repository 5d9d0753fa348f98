package com.ralvalor.paint.model

/** What the path should do with a tool when ending it. */
enum class StrokeFinish {
    /** No in-flight stroke — nothing to finalize. */
    NONE,

    /** Finalize the stroke buffer into one undoable history entry. */
    COMMIT,

    /** Cancelled or the tool family changed mid-stroke — discard, don't commit. */
    CANCEL,
    /**
     * The semicolon ends the constants, leaving room for members to follow.
     */
    ;
}
