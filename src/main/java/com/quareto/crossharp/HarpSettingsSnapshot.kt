/*
 * Holds one immutable set of harp playing choices, with an optional custom configuration id that
 * defaults to null.
 */
package com.quareto.crossharp

data class HarpSettingsSnapshot(
    val harpKey: String,
    val tuning: String,
    val position: Int,
    val scaleName: String,
    val includeBends: Boolean,
    val a4Frequency: Int,
    val customConfigurationId: String? = null
)
