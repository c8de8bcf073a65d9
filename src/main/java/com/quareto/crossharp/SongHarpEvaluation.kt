/*
 * Records how well one owned harp, at a position and octave shift, covers a song's notes.
 */
package com.quareto.crossharp

data class SongHarpEvaluation(
    val entry: OwnedHarpEntry,
    val position: Int,
    val octaveShift: Int,
    val playableNotes: Int,
    val totalNotes: Int,
    val bendNotes: Int,
) {
    /**
     * Integer division truncates, so 7 of 9 gives 700 / 9 = 77.
     */
    val percent: Int get() = if (totalNotes == 0) 0 else playableNotes * 100 / totalNotes
    /**
     * Clamped so it never goes negative.
     */
    val missingNotes: Int get() = (totalNotes - playableNotes).coerceAtLeast(0)
}
