/*
 * Describes one playable harp note and builds its tab text from its hole, its blow or draw
 * direction and its bend count.
 */
package com.quareto.crossharp

data class InstrumentNote(
    val id: String,
    val absolutePitch: Int,
    val displayName: String,
    val hole: Int,
    val isBlow: Boolean,
    val bendSteps: Int = 0
) {
    val tab: String get() = buildString {
        append(if (isBlow) "+" else "-")
        // Holes are stored zero-based, so hole 3 blown with one bend step gives "+4'".
        append(hole + 1)
        repeat(bendSteps) { append("'") }
    }
}
