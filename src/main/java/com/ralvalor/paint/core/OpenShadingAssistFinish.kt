/*
 * Suspend block that closes the shading assist dialog state and clears the processing flag, then
 * shows the need-layer toast only when the base check failed. Invoke creates a fresh copy with the
 * same baseOk and runs it directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.ralvalor.paint.core

import android.widget.Toast
import com.ralvalor.paint.R
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * baseOk is fixed at construction and copied into every instance create makes.
 */
internal class OpenShadingAssistFinish(
    private val model: PaintViewModel,
    private val baseOk: Boolean,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Both flags are reset on every path; only the toast depends on baseOk.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        model.shadingAssistDialogOpen = false
        model.shadingAssistIsProcessing = false
        // A false baseOk shows the same message as ApplyShadingAssistNeedLayerToast.
        if (!baseOk) {
            Toast.makeText(model.appContext, R.string.shading_assist_toast_need_layer, Toast.LENGTH_SHORT).show()
        }
        return Unit
    }

    /**
     * Passes baseOk on so the copy behaves like the original.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return OpenShadingAssistFinish(model, baseOk, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as OpenShadingAssistFinish).invokeSuspend(Result.success(Unit))
    }
}
