/*
 * Callback that dismisses the removal prompt by setting its shared flag to false.
 */
package com.quareto.crossharp

import androidx.compose.runtime.MutableState

internal class CloseRemoveAction(
    private val removeOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        removeOpen.value = false
    }
}
