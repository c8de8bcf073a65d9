/*
 * Action that snaps the shared drag offset back to zero and changes nothing else.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class DragResetAction(
    private val dragOffset: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        dragOffset.value = 0f
    }
}
