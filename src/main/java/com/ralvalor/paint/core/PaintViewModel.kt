package com.ralvalor.paint.core

import java.util.concurrent.atomic.AtomicInteger

private const val STROKE_BATCH_CAPACITY = 256
private const val STROKE_MERGE_TRIGGER_MS = 16L
private const val STROKE_START_KICK_MS = 24L
private const val STROKE_MERGE_MAX_SAMPLES = 32

internal const val MAX_REFERENCE_IMAGES = 50

// Atomically decrements the value, but never below zero.
fun AtomicInteger.decrementPositive() {
    while (true) {
        val current = get()
        // A failed compareAndSet means another thread changed the value, so the loop rereads and
        // retries.
        if (current <= 0 || compareAndSet(current, current - 1)) return
    }
}
