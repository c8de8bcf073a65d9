/*
 * Passes -12 to the octave callback each time it is invoked.
 */
package com.quareto.crossharp

internal class OctaveDown(private val onOctave: (Int) -> Unit) : () -> Unit {
    override fun invoke() = onOctave(-12)
}
