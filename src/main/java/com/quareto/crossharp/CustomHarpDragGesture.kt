/*
 * Suspending pointer handler that listens for horizontal drags and sends each drag, end and cancel
 * event to a small action object.
 */
package com.quareto.crossharp

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.customHarpDragGesture(
    dragOffset: MutableState<Float>,
    removeOpen: MutableState<Boolean>,
) {
    // A new handler object is built for each event, so the running offset has to persist in the
    // shared dragOffset state. Only the end handler also gets removeOpen.
    detectHorizontalDragGestures(
        onDragEnd = { DragReleaseAction(dragOffset, removeOpen)() },
        onDragCancel = { DragResetAction(dragOffset)() },
        onHorizontalDrag = { change, amount ->
            DragChangeHandler(dragOffset)(change, amount)
        },
    )
}
