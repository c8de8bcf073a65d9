/*
 * Renders a bold label for the play button: true shows "■ Stop", false shows "▶ Play".
 */
package com.quareto.crossharp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.PlayStopLabel(isPlaying: Boolean) {
    Text(
        text = if (isPlaying) "■ Stop" else "▶ Play",
        fontWeight = FontWeight.Bold
    )
}
