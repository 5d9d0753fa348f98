/*
 * Suspend block that stores a rendered shading preview on the view model while its scope is
 * active, or recycles it once the scope has been cancelled. Unlike the dialog variants it leaves
 * the processing flag alone and shows no toast. Create keeps the scope for that check.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.ralvalor.paint.core

import android.graphics.Bitmap
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class TriggerShadingPreviewRenderSetPreview(
    private val preview: Bitmap?,
    private val model: PaintViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Filled by create from its value argument; invoke passes the CoroutineScope there.
     */
    private var scope: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The cast throws if create did not run first, since scope would still be null.
        val sc = scope as CoroutineScope
        // A cancelled scope discards the preview by recycling it, keeping the model's current
        // preview.
        if (!sc.isActive) {
            preview?.recycle()
        } else {
            // The previous preview is recycled first, so preview must be a different bitmap.
            model.shadingAssistPreviewBitmap?.recycle()
            model.shadingAssistPreviewBitmap = preview
        }
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val mk = TriggerShadingPreviewRenderSetPreview(preview, model, completion as Continuation<Any?>)
        // Records the scope for the isActive check.
        mk.scope = value
        return mk as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as TriggerShadingPreviewRenderSetPreview).invokeSuspend(Result.success(Unit))
    }
}
