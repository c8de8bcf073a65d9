/*
 * Value holder for a scale's name, interval set, group and example octave count.
 */
package com.quareto.crossharp

data class ScaleDefinition(

    val name: String,

    val intervals: Set<Int>,

    val group: String,

    val exampleOctaves: Int
)
