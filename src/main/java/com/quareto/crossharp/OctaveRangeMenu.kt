/*
 * Shows the playing-range menu for a variation and saves the chosen octave shift through
 * OctaveShiftSelected.
 */
package com.quareto.crossharp

import androidx.compose.runtime.Composable

@Composable
internal fun OctaveRangeMenu(
    octavePlacements: List<SongOctavePlacement>,
    variation: SongVariation,
    selectedPlacement: SongOctavePlacement?,
    state: CrossHarpState,
    song: SongSummary,
) {
    // Labels number the placements by their sorted position, so shifts -1, 0 and 1 read Octave 1,
    // 2 and 3; each value is the shift as text.
    val options = octavePlacements
        .sortedBy { it.octaveShift }
        .mapIndexed { index, placement ->
            "Octave ${index + 1} · ${placement.percent}%" to
                    placement.octaveShift.toString()
        }
    // Without an explicit shift on the variation, the selected placement (or no shift) is shown.
    val selectedValue = octavePlacements
        .sortedBy { it.octaveShift }
        .indexOfFirst {
            it.octaveShift == (variation.harpOctaveShift ?: selectedPlacement?.octaveShift ?: 0)
        }
        .coerceAtLeast(0)
        .let { options.getOrNull(it)?.first ?: "Best available" }

    SettingMenuRow(
        label = "Playing range",
        value = selectedValue,
        options = options,
        onSelected = OctaveShiftSelected(state, song, variation),
    )
}
