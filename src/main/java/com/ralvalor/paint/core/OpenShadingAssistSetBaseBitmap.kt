/*
 * Suspend block that swaps the view model's shading assist base bitmap for a new one, recycling
 * the bitmap it replaces. Invoke creates a fresh instance holding the same bitmap and runs it
 * once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.ralvalor.paint.core

import android.graphics.Bitmap
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * baseBmp is captured at construction, so the bitmap stored is the one given here.
 */
internal class OpenShadingAssistSetBaseBitmap(
    private val model: PaintViewModel,
    private val baseBmp: Bitmap?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The current bitmap is recycled before the swap, so baseBmp must not be that same object
        // or a recycled bitmap would be stored.
        model.shadingAssistBaseBitmap?.recycle()
        // A null baseBmp leaves the model with no base bitmap.
        model.shadingAssistBaseBitmap = baseBmp
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return OpenShadingAssistSetBaseBitmap(model, baseBmp, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as OpenShadingAssistSetBaseBitmap).invokeSuspend(Result.success(Unit))
    }
}
