/*
 * Stores a song's drone choices and turns the chosen preset into the list of tones to sound. Only
 * the Custom preset reads customTones; the others build fixed lists.
 */
package com.quareto.crossharp

data class SongDroneSettings(
    val enabled: Boolean = false,
    val tonalCenterOverride: String? = null,
    val preset: DronePreset = DronePreset.RootFifthOctave,
    val rootOctave: Int = 3,
    val volume: Double = 0.32,
    val customTones: List<DroneToneSetting> = listOf(
        DroneToneSetting(semitones = 0, gain = 0.75),
        DroneToneSetting(semitones = 7, gain = 0.55),
        DroneToneSetting(semitones = 0, octaveOffset = 1, gain = 0.40),
    ),
) {
    /**
     * Each fixed preset returns a new list with its own gains, so editing customTones changes
     * nothing unless the preset is Custom.
     */
    fun resolvedTones(): List<DroneToneSetting> = when (preset) {
        DronePreset.Root -> listOf(DroneToneSetting(semitones = 0, gain = 1.0))
        DronePreset.RootFifth -> listOf(DroneToneSetting(semitones = 0, gain = 0.75), DroneToneSetting(semitones = 7, gain = 0.55))
        DronePreset.RootOctave -> listOf(DroneToneSetting(semitones = 0, gain = 0.75), DroneToneSetting(semitones = 0, octaveOffset = 1, gain = 0.40))
        DronePreset.RootFifthOctave -> listOf(DroneToneSetting(semitones = 0, gain = 0.75), DroneToneSetting(semitones = 7, gain = 0.55), DroneToneSetting(semitones = 0, octaveOffset = 1, gain = 0.40))
        // Only enabled tones are kept, so disabling every custom tone yields an empty list.
        DronePreset.Custom -> customTones.filter { it.enabled }
    }
}
