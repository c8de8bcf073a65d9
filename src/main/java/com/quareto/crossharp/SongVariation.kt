/*
 * Holds one immutable variation of a song: a settings snapshot plus optional recognition, key,
 * tempo, source and drone overrides; defaults let callers give only a name and settings.
 */
package com.quareto.crossharp

import java.util.UUID

/**
 * Omitting id or modifiedAt yields a fresh random UUID and the current epoch milliseconds; copy()
 * keeps both unless passed explicitly.
 */
data class SongVariation(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val modifiedAt: Long = System.currentTimeMillis(),
    val settings: HarpSettingsSnapshot,
    val usesGlobalSettings: Boolean = true,
    val sourceImageFilename: String = "",
    val recognitionJson: String? = null,
    val targetKey: String? = null,
    val tempoBpm: Int? = null,
    val attribution: String? = null,
    val sourceUrl: String? = null,
    val tuneKey: String? = null,
    val tuneMode: String? = null,
    val harpOctaveShift: Int? = null,
    val melodyPlaybackEnabled: Boolean? = null,
    val droneSettings: SongDroneSettings? = null,
    val preferFirstPosition: Boolean = true,
    val harpRecommendationInitialized: Boolean = false
)
