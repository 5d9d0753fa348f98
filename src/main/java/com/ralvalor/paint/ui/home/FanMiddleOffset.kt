/*
 * Turns the middle fan's x and y Dp states into a whole-pixel offset using the supplied density.
 * For example, 10.4 dp at density 2 becomes 20.8, which rounds to 21 px.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

internal class FanMiddleOffset(private val fanMiddleOffsetXState: State<Dp>, private val fanMiddleOffsetYState: State<Dp>) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(
        with(density) { fanMiddleOffsetXState.value.roundToPx() },
        with(density) { fanMiddleOffsetYState.value.roundToPx() }
    )
}
