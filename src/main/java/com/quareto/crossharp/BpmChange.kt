/*
 * Rounds a float value to the nearest Int, so 119.5 passes 120.
 */
package com.quareto.crossharp

import kotlin.math.roundToInt

internal class BpmChange(private val onBpm: (Int) -> Unit) : (Float) -> Unit {
    override fun invoke(value: Float) {
        onBpm(value.roundToInt())
    }
}
