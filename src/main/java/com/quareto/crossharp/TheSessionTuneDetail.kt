/*
 * A tune with its settings; aliases default to empty and play count to null.
 */
package com.quareto.crossharp

data class TheSessionTuneDetail(
    val id: Int,
    val name: String,
    val type: String,
    val settings: List<TheSessionSetting>,
    val aliases: List<String> = emptyList(),
    val timesPlayed: Int? = null,
)
