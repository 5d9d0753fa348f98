package com.ralvalor.paint.ui.painting.animation

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.animationSeek

/**
 * Seek loop for the timeline ruler: seeks to the frame under the pointer on press
 * and keeps following the tracked pointer while it stays down.
 */
suspend fun AwaitPointerEventScope.timelineRulerSeek(vm: PaintViewModel) {
    var initTracking = awaitFirstDown(requireUnconsumed = false)
    // Maps a pointer x to a frame: (x + scrollPx) / frameWidthPx, truncated, never below 0. E.g. x
    // 30, scroll 90, width 40 gives frame 3.
    val seekLambda: (Float) -> Unit = { rx -> 
        vm.animationSeek(rx.plus(vm.anim.scrollPx).div(vm.anim.frameWidthPx).toInt().coerceAtLeast(0)) 
    }
    seekLambda(initTracking.position.x)
    
    do {
        val event: PointerEvent = awaitPointerEvent()
        val active = event.changes.filter { it.pressed }
        if (active.isNotEmpty()) {
            // Prefer the pointer that started the gesture, otherwise follow any pressed one
            val target = active.firstOrNull { it.id == initTracking.id } ?: active.first()
            seekLambda(target.position.x)
            target.consume()
        } else {
            // All pointers lifted: wait for the next press and track it. The loop ends only
            // through cancellation.
            initTracking = awaitFirstDown(requireUnconsumed = false)
            seekLambda(initTracking.position.x)
        }
    } while (true)
}
