package com.ralvalor.paint.model

/**
 * Routing decisions for the touch input path. Pure so they're unit-testable without
 * an Android View.
 *
 * A stroke that began is only ever *committed* by the family it began with —
 * never by a different tool finishing it.
 */
object StrokeDispatch {

    /**
     * Which stroke family a tool belongs to. Tools outside the brush and liquify
     * families each form a family of their own.
     */
    private fun strokeGroup(tool: Tool): Int = when (tool) {
        // These tools share one family, so switching among them mid-stroke still commits.
        Tool.BRUSH, Tool.ERASER, Tool.SMUDGE -> 0
        // Other tools get ordinal + 100, which can never equal 0 or 1.
        Tool.LIQUIFY -> 1
        else -> tool.ordinal + 100
    }

    /**
     * Per-MOVE routing for the continue path. Once a stroke is in flight it belongs to the
     * tool it began with, so while one is active the samples go to THAT tool
     * (not the possibly just-changed current tool).
     */
    fun toolForMove(strokeStarted: Boolean, strokeTool: Tool?, current: Tool): Tool =
        if (strokeStarted && strokeTool != null) strokeTool else current

    /**
     * @param strokeStarted a stroke is in flight
     * @param strokeTool    the tool that started it, or null if none is active
     * @param current       the tool being ended
     * @param isCancel      the stroke is being cancelled
     */
    fun finish(strokeStarted: Boolean, strokeTool: Tool?, current: Tool, isCancel: Boolean): StrokeFinish =
        when {
            // With no stroke in flight, the result is NONE even when isCancel is set.
            !strokeStarted || strokeTool == null -> StrokeFinish.NONE
            // Only ever commit the family the stroke began with.
            isCancel || !sameFamily(strokeTool, current) -> StrokeFinish.CANCEL
            else -> StrokeFinish.COMMIT
        }

    /** Really the stroke-family relation, not tool equality: BRUSH↔ERASER↔SMUDGE all commit. */
    fun sameFamily(a: Tool, b: Tool): Boolean = strokeGroup(a) == strokeGroup(b)
}
