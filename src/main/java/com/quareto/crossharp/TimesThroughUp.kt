/*
 * Passes one more than the captured count, so 1 becomes 2.
 */
package com.quareto.crossharp

internal class TimesThroughUp(
    private val onTimesThrough: (Int) -> Unit,
    private val timesThrough: Int
) : () -> Unit {
    override fun invoke() = onTimesThrough(timesThrough + 1)
}
