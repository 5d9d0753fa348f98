/*
 * Suspend block for the case with no usable layer. It clears the processing flag and shows the
 * need-layer toast. Invoke creates a fresh instance through create and resumes it with Unit,
 * keeping no state but the view model.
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

/** 无可染涂层：结束处理并提示 */
internal class ApplyShadingAssistNeedLayerToast(
    private val model: PaintViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * The result argument is ignored; the body has no suspension point and finishes in one pass.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        model.shadingAssistIsProcessing = false
        // This is the same string OpenShadingAssistFinish shows when baseOk is false.
        Toast.makeText(model.appContext, R.string.shading_assist_toast_need_layer, Toast.LENGTH_SHORT).show()
        return Unit
    }

    /**
     * The scope value is not stored, since nothing in the body reads it.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ApplyShadingAssistNeedLayerToast(model, completion as Continuation<Any?>) as Continuation<Unit>
    }

    /**
     * Each invoke gets its own instance, so repeated calls share only the view model.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as ApplyShadingAssistNeedLayerToast).invokeSuspend(Result.success(Unit))
    }
}
