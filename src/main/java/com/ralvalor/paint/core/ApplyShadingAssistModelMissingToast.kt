/*
 * Suspend block that ends shading assist processing and shows a short toast saying the model is
 * not installed. Invoke makes a fresh copy through create and resumes it at once, so each call
 * works on its own instance that shares only the view model.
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

internal class ApplyShadingAssistModelMissingToast(
    private val model: PaintViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The flag is cleared first, so it is already false even if the toast call throws.
        model.shadingAssistIsProcessing = false
        // Toast.makeText needs a thread with a Looper, so this block has to run on such a thread;
        // appContext supplies the context.
        Toast.makeText(model.appContext, R.string.shading_assist_model_not_installed, Toast.LENGTH_SHORT).show()
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ApplyShadingAssistModelMissingToast(model, completion as Continuation<Any?>) as Continuation<Unit>
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as ApplyShadingAssistModelMissingToast).invokeSuspend(Result.success(Unit))
    }
}
