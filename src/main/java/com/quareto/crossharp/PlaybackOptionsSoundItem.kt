/*
 * Renders the "Sound" block of playback options as a lazy-list item: a heading, a section with
 * melody and Shruti box toggles, and a footnote. Both switch states are read from the given
 * variation on each composition, and changes only go out through onMelody and onDrone, so the
 * caller must pass an updated variation for a switch to move.
 */
package com.quareto.crossharp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PlaybackOptionsSoundItem(
    private val variation: SongVariation,
    private val onMelody: (Boolean) -> Unit,
    private val onDrone: (Boolean) -> Unit
) {
    @Composable
    fun LazyItemScope.invoke() {
        Text(
            "Sound",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        PlaybackOptionSection {
            ToggleRow(
                "Melody notes",
                variation.melodyPlaybackEnabled != false,
                onMelody
            )
            ToggleRow(
                "Shruti box",
                variation.droneSettings?.enabled == true,
                onDrone
            )
        }
        Text(
            "Turn melody notes off for visual-only practice or to play with only the sustained Shruti Box.",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp
        )
    }

}
