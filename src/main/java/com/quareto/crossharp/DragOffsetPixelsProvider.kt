/*
 * Offset lambda that shifts content sideways by the shared drag offset, reading the offset each
 * time it is called.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class DragOffsetPixelsProvider(
    private val dragOffset: MutableState<Float>,
) : (Density) -> IntOffset {
    /**
     * Rounds to the nearest pixel, so 12.5 becomes 13 and -12.5 becomes -12.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(dragOffset.value.roundToInt(), 0)
}
