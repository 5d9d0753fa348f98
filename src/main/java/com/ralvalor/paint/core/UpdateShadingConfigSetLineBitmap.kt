/*
 * Suspend block that replaces the view model's shading assist line bitmap with a given one,
 * recycling the old bitmap. Invoke makes a fresh instance with the same bitmap and runs it once.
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
 * Takes the bitmap directly, unlike OpenShadingAssistSetLineBitmap, which reads it from a shared
 * holder at run time.
 */
internal class UpdateShadingConfigSetLineBitmap(
    private val model: PaintViewModel,
    private val lineBmp: Bitmap?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Recycled before the swap, so lineBmp must not be the current bitmap.
        model.shadingAssistLineBitmap?.recycle()
        // A null lineBmp clears the field.
        model.shadingAssistLineBitmap = lineBmp
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return UpdateShadingConfigSetLineBitmap(model, lineBmp, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as UpdateShadingConfigSetLineBitmap).invokeSuspend(Result.success(Unit))
    }
}
