/*
 * Converts the bottom fan's x and y Dp states into a whole-pixel offset using the density passed
 * in. Both states are read on every call, so changing values are picked up.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

internal class FanBottomOffset(private val fanBottomOffsetXState: State<Dp>, private val fanBottomOffsetYState: State<Dp>) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset = IntOffset(
        with(density) { fanBottomOffsetXState.value.roundToPx() },
        with(density) { fanBottomOffsetYState.value.roundToPx() }
    )
}
