/*
 * One tuner result: MIDI number, frequency in hertz, cents off and confidence.
 */
package com.quareto.crossharp

data class TunerReading(
    val midiNumber: Int,
    val frequencyHz: Double,
    val centsOff: Double,
    val confidence: Double
)
