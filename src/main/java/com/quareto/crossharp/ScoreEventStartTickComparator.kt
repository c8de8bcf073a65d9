/*
 * Orders score events by ascending startTick; events with equal ticks compare as zero.
 */
package com.quareto.crossharp

internal class ScoreEventStartTickComparator : Comparator<MidiNotePlayer.ScoreEvent> {
    override fun compare(first: MidiNotePlayer.ScoreEvent, second: MidiNotePlayer.ScoreEvent): Int {
        return compareValues(first.startTick, second.startTick)
    }
}
