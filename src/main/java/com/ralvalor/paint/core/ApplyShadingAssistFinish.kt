/*
 * Suspend block that clears the shading assist processing flag on the view model and returns Unit.
 * The suppressions let it extend the standard library's internal SuspendLambda, whose arity of 2
 * matches a (CoroutineScope, Continuation) block.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package com.ralvalor.paint.core

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class ApplyShadingAssistFinish(
    private val model: PaintViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any? {
        model.shadingAssistIsProcessing = false
        return Unit
    }

    /**
     * Builds a fresh instance bound to the given completion; the incoming scope value is dropped
     * because the body never reads it.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ApplyShadingAssistFinish(model, completion as Continuation<Any?>) as Continuation<Unit>
    }

    /**
     * Runs the block at once by creating a fresh instance and resuming it with a successful Unit
     * result, which invokeSuspend ignores.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as ApplyShadingAssistFinish).invokeSuspend(Result.success(Unit))
    }
}
