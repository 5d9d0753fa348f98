package com.ralvalor.paint.core

/** Deferred touch-end work, holding the arguments it was captured with. */
class DeferredTouchEnd(
    val model: PaintViewModel,
    val timeMs: Long,
    val flag1: Boolean,
    val flag2: Boolean,
    val flag3: Boolean,
) : Function0<Any?> {
    /**
     * The call is deferred, and every argument is the value fixed when this object was built.
     */
    override fun invoke(): Any? =
        touchEndLambda14(this.model, this.timeMs, this.flag1, this.flag2, this.flag3)

}
