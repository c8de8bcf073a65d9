/*
 * Horizontal drag callback that consumes each pointer change and adds its movement to a shared
 * offset.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragChangeHandler(
    private val dragOffset: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        // The sum is clamped to ±180; for example, 170 plus a 25 drag is stored as 180.
        dragOffset.value = (dragOffset.value + dragAmount).coerceIn(-180f, 180f)
    }
}
