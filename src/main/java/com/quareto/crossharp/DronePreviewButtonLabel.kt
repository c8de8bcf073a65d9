/*
 * Composable button content that reads the shared preview flag, so Compose recomposes it and swaps
 * between the stop and play text whenever the flag changes.
 */
package com.quareto.crossharp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DronePreviewButtonLabel(
    private val dronePreviewing: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (dronePreviewing.value) "■ Stop Shruti Box" else "▶ Play Shruti Box")
    }
}
