package com.quareto.crossharp

import androidx.compose.runtime.MutableState
import kotlin.math.abs

internal class DragReleaseAction(
    private val dragOffset: MutableState<Float>,
    private val removeOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A swipe past the threshold opens the remove prompt; the row always snaps back.
        if (abs(dragOffset.value) > 90f) removeOpen.value = true
        // Reset runs after the check, so the threshold sees the final drag distance.
        dragOffset.value = 0f
    }
}
