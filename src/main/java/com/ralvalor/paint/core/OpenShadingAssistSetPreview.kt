/*
 * Suspend block that installs a finished shading preview on the view model if its scope is still
 * active, and otherwise recycles the preview. On the active path it also clears the processing
 * flag and shows a fallback toast when the shared flag says so. Create records the scope, which
 * the body needs.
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
 * modelFallback is a shared holder; its element is read when the block runs.
 */
internal class OpenShadingAssistSetPreview(
    private val preview: Bitmap?,
    private val model: PaintViewModel,
    private val modelFallback: Ref.BooleanRef,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Set only by create from the value passed to it; invoke passes its CoroutineScope there.
     */
    private var scope: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The cast throws if create did not run first, since scope then stays null.
        val sc = scope as CoroutineScope
        // A cancelled scope means the preview is unwanted, so it is recycled and the model, flag
        // and toast are left as they were.
        if (!sc.isActive) {
            preview?.recycle()
        } else {
            // The old preview is recycled before being replaced, so preview must not be that same
            // bitmap.
            model.shadingAssistPreviewBitmap?.recycle()
            model.shadingAssistPreviewBitmap = preview
            model.shadingAssistIsProcessing = false
            // The toast shows only when the holder's element is true at run time.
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
        val mk = OpenShadingAssistSetPreview(preview, model, modelFallback, completion as Continuation<Any?>)
        // Stores the scope for the isActive check in invokeSuspend.
        mk.scope = value
        return mk as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as OpenShadingAssistSetPreview).invokeSuspend(Result.success(Unit))
    }
}
