/*
 * Suspend block that installs a shading preview produced after a config update if its scope is
 * still active, otherwise recycles it. When active it clears the processing flag and shows the
 * fallback toast if the shared flag is set, matching OpenShadingAssistSetPreview step for step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.ralvalor.paint.core

import android.graphics.Bitmap
import android.widget.Toast
import com.ralvalor.paint.R
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * modelFallback is shared, so its element is read at run time, not at construction.
 */
internal class UpdateShadingConfigSetPreview(
    private val preview: Bitmap?,
    private val model: PaintViewModel,
    private val modelFallback: Ref.BooleanRef,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Set by create from its value; invoke passes the CoroutineScope there.
     */
    private var scope: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The cast throws unless create ran first.
        val sc = scope as CoroutineScope
        // If the scope was cancelled, the preview is recycled and the model, flag and toast are
        // left unchanged.
        if (!sc.isActive) {
            preview?.recycle()
        } else {
            // The old preview is recycled before the swap, so preview must be a different bitmap.
            model.shadingAssistPreviewBitmap?.recycle()
            model.shadingAssistPreviewBitmap = preview
            model.shadingAssistIsProcessing = false
            // The toast depends on the holder's value when this runs.
            if (modelFallback.element) {
                Toast.makeText(
                    model.appContext,
                    R.string.shading_assist_model_fallback_toast,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val mk = UpdateShadingConfigSetPreview(preview, model, modelFallback, completion as Continuation<Any?>)
        // Records the scope for the isActive check.
        mk.scope = value
        return mk as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as UpdateShadingConfigSetPreview).invokeSuspend(Result.success(Unit))
    }
}
