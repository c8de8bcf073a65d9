/*
 * Lays out the octave section of a lazy list item: a bold heading, a rounded outlined surface that
 * holds OctaveRangeMenu, and a small note beneath that explains the setting.
 */
package com.quareto.crossharp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All the parameters pass unchanged to OctaveRangeMenu, which reads the current octave shift and
 * saves a new one.
 */
@Composable
internal fun LazyItemScope.OctaveSectionContent(
    octavePlacements: List<SongOctavePlacement>,
    variation: SongVariation,
    selectedPlacement: SongOctavePlacement?,
    state: CrossHarpState,
    song: SongSummary,
) {
    Text(
        text = "Song octave on this harp",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
    )
    // The surface fills the width and draws a 1 dp outline with 14 dp corners, so the menu row
    // reads as a single card below the heading.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        OctaveRangeMenu(
            octavePlacements,
            variation,
            selectedPlacement,
            state,
            song
        )
    }
    // The 4 dp side padding keeps the note in from the card edge, and 6 dp above and below
    // separates it from the card.
    Text(
        text = "This moves the entire song by whole octaves. Intervals and the melody remain unchanged.",
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}
