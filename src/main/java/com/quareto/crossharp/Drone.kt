package com.quareto.crossharp

/** The shruti box's voice sets; Custom plays the variation's own tones. */
enum class DronePreset(val displayName: String) {
    Root("Root"),
    RootFifth("Root + fifth"),
    RootOctave("Root + octave"),
    RootFifthOctave("Root + fifth + octave"),
    Custom("Custom"),
}

/** One drone voice: its interval above the tonal center, octave offset, relative level and switch. */
data class DroneToneSetting(
    val semitones: Int = 0,
    val octaveOffset: Int = 0,
    val gain: Double = 1.0,
    val enabled: Boolean = true,
)

/** Interval names by semitone above the tonal center. */
val droneIntervalNames = listOf(
    "Root", "Minor 2nd", "Major 2nd", "Minor 3rd", "Major 3rd", "Perfect 4th",
    "Tritone", "Perfect 5th", "Minor 6th", "Major 6th", "Minor 7th", "Major 7th",
)

/** The variation's enabled drone, rooted on the override or [targetKey]; null when off or without tones. */
fun droneForVariation(variation: SongVariation, targetKey: String): MidiNotePlayer.Drone? {
    val settings = variation.droneSettings?.takeIf { it.enabled } ?: return null
    val root = (settings.rootOctave + 1) * 12 + keyPitchClass(settings.tonalCenterOverride ?: targetKey)
    val tones = settings.resolvedTones().map {
        MidiNotePlayer.DroneTone(root + it.semitones + it.octaveOffset * 12, it.gain)
    }
    return if (tones.isEmpty()) null else MidiNotePlayer.Drone(tones, settings.volume)
}
