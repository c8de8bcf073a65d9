/*
 * Passes one less than the captured count, so 1 becomes 0.
 */
package com.quareto.crossharp

internal class TimesThroughDown(
    private val onTimesThrough: (Int) -> Unit,
    private val timesThrough: Int
) : () -> Unit {
    override fun invoke() = onTimesThrough(timesThrough - 1)
}
