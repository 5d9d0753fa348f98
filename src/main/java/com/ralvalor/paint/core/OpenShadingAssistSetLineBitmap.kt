/*
 * Suspend block that replaces the view model's shading assist line bitmap with the value held in a
 * shared reference, recycling the old bitmap. Invoke makes a fresh instance over the same
 * reference and runs it at once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.ralvalor.paint.core

import android.graphics.Bitmap
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * lineBmp is a shared holder, so its element is read when the block runs, not when it is built.
 */
internal class OpenShadingAssistSetLineBitmap(
    private val model: PaintViewModel,
    private val lineBmp: Ref.ObjectRef<Bitmap?>,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Recycling happens before the swap; the element must differ from the current bitmap or a
        // recycled bitmap would be kept.
        model.shadingAssistLineBitmap?.recycle()
        // If the holder's element is changed to a new bitmap before this runs, that new bitmap is
        // the one stored; a null element clears the field.
        model.shadingAssistLineBitmap = lineBmp.element
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return OpenShadingAssistSetLineBitmap(model, lineBmp, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as OpenShadingAssistSetLineBitmap).invokeSuspend(Result.success(Unit))
    }
}
