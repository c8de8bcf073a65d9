/*
 * Holds a score as a JSON string, with its source key and mode.
 */
package com.quareto.crossharp

data class TheSessionParsedScore(
    val json: String,
    val sourceKey: String,
    val mode: String
)
