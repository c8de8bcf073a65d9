/*
 * Holds the shared key, tuning, scale and colour tables and the helpers that turn key names into
 * circle-of-fifths indexes, pitch classes and positions. harpFinderMatches loads a model for each
 * owned harp and derives its position for the song key from circle indexes. It then sorts the
 * matches by playability, position, key, register and tuning. availableTuningChoices builds the
 * tuning list for the harp key in use, from owned entries plus the current selection.
 */
package com.quareto.crossharp

import androidx.compose.ui.graphics.Color

/**
 * Ordered by fifths, so each key's index equals what circleIndex returns for it (C=0, G=1, …
 * F=11).
 */
val circleKeys = listOf("C", "G", "D", "A", "E", "B", "F♯", "D♭", "A♭", "E♭", "B♭", "F")
/**
 * "Any" sits at index 0, so these indexes run one ahead of circleIndex. circleIndex("Any") gives
 * -1, and for labels like "B / C♭" it reads only the part before " /".
 */
val selectorSongKeys = listOf("Any", "C", "G", "D", "A", "E", "B / C♭", "F♯ / G♭", "D♭ / C♯", "A♭ / G♯", "E♭ / D♯", "B♭ / A♯", "F")
val standardKeys = listOf("G", "A♭", "A", "B♭", "B", "C", "D♭", "D", "E♭", "E", "F", "F♯")
val lowLowKeys = listOf("E", "F", "F♯")
/**
 * Refers to the same list object as standardKeys.
 */
val lowKeys = standardKeys
val highKeys = listOf("G", "A♭", "A", "B♭", "B")
val tuningNames = listOf("Standard Richter", "Paddy Richter", "Easy 3rd", "Country Tuning", "PowerBender", "PowerDraw")

/**
 * Each set holds semitone offsets from the tonic, in the range 0–11.
 */
val scales = listOf(
    ScaleDefinition("None", emptySet(), "Common", 0),
    ScaleDefinition("Major", setOf(0, 2, 4, 5, 7, 9, 11), "Common", 1),
    ScaleDefinition("Natural Minor", setOf(0, 2, 3, 5, 7, 8, 10), "Common", 1),
    ScaleDefinition("Major Pentatonic", setOf(0, 2, 4, 7, 9), "Common", 1),
    ScaleDefinition("Minor Pentatonic", setOf(0, 3, 5, 7, 10), "Common", 2),
    ScaleDefinition("Major Blues", setOf(0, 2, 3, 4, 7, 9), "Common", 1),
    ScaleDefinition("Minor Blues", setOf(0, 3, 5, 6, 7, 10), "Common", 2),
    ScaleDefinition("Dorian", setOf(0, 2, 3, 5, 7, 9, 10), "Modes", 2),
    ScaleDefinition("Mixolydian", setOf(0, 2, 4, 5, 7, 9, 10), "Modes", 1),
    ScaleDefinition("Lydian", setOf(0, 2, 4, 6, 7, 9, 11), "Modes", 1),
    ScaleDefinition("Phrygian", setOf(0, 1, 3, 5, 7, 8, 10), "Modes", 1),
    ScaleDefinition("Locrian", setOf(0, 1, 3, 5, 6, 8, 10), "Modes", 1),
    ScaleDefinition("Harmonic Minor", setOf(0, 2, 3, 5, 7, 8, 11), "Advanced", 1),
    ScaleDefinition("Melodic Minor", setOf(0, 2, 3, 5, 7, 9, 11), "Advanced", 1),
    ScaleDefinition("Whole Tone", setOf(0, 2, 4, 6, 8, 10), "Advanced", 2),
    ScaleDefinition("Diminished Half-Whole", setOf(0, 1, 3, 4, 6, 7, 9, 10), "Advanced", 1),
    ScaleDefinition("Diminished Whole-Half", setOf(0, 2, 3, 5, 6, 8, 9, 11), "Advanced", 1),
)

/**
 * Twelve entries, one for each value 1–12 that positionFor can return.
 */
val positionColors = listOf(
    Color(0xFFFF979A),
    Color(0xFFFFC783),
    Color(0xFFFFDF84),
    Color(0xFFBDDC9C),
    Color(0xFF9DD9C9),
    Color(0xFF93D2DF),
    Color(0xFFA4BCE8),
    Color(0xFFAABFEA),
    Color(0xFFC4ABE2),
    Color(0xFFD8AADB),
    Color(0xFFEDB1BE),
    Color(0xFFF4C5A5),
)

/**
 * Accepts ASCII (#, b) and Unicode (♯, ♭) spellings. Any unrecognised name, including "Any",
 * yields -1.
 */
fun circleIndex(key: String): Int = when (key.substringBefore(" /").trim()) {
    "C" -> 0; "G" -> 1; "D" -> 2; "A" -> 3; "E" -> 4; "B", "C♭" -> 5
    "F#", "F♯", "G♭" -> 6; "Db", "D♭", "C#", "C♯" -> 7; "Ab", "A♭", "G#", "G♯" -> 8
    "Eb", "E♭", "D#", "D♯" -> 9; "Bb", "B♭", "A#", "A♯" -> 10; "F" -> 11
    else -> -1
}

/**
 * Adding 12 keeps the difference non-negative for indexes 0–11. Example: song G (1) on a C harp
 * (0) gives (1-0+12)%12+1 = 2, the 2nd position.
 */
fun positionFor(songKeyIndex: Int, harpKeyIndex: Int): Int = ((songKeyIndex - harpKeyIndex + 12) % 12) + 1
fun ordinal(position: Int): String = when (position) { 1 -> "1st"; 2 -> "2nd"; 3 -> "3rd"; else -> "${position}th" }

/**
 * Only Unicode accidentals appear here, so ASCII "F#" has no entry.
 */
private val semitoneForKey = mapOf(
    "C" to 0,
    "D♭" to 1, "C♯" to 1,
    "D" to 2,
    "E♭" to 3, "D♯" to 3,
    "E" to 4,
    "F" to 5,
    "F♯" to 6, "G♭" to 6,
    "G" to 7,
    "A♭" to 8, "G♯" to 8,
    "A" to 9,
    "B♭" to 10, "A♯" to 10,
    "B" to 11,
)

private val sharpNames = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

/**
 * Names that are not found fall back to 0, the same value as C. For example, "F♯ / G♭" is read as
 * "F♯" and gives 6.
 */
fun pitchClass(key: String): Int = semitoneForKey[key.substringBefore(" /").trim()] ?: 0
/**
 * The double modulo handles negative pitches: -1 gives ((-1%12)+12)%12 = 11, which is "B".
 */
fun noteName(pitch: Int): String = sharpNames[((pitch % 12) + 12) % 12]
/**
 * Example: note 7 on a "D" harp gives (7+2)%12 = 9.
 */
fun transpose(note: Int, harpKey: String): Int = (note + pitchClass(harpKey)) % 12
/**
 * A selected custom harp replaces the harmonica key and tuning text with its display name.
 */
fun description(state: CrossHarpState): String = "${state.selectedCustom?.let { "${it.displayName} (Custom)" } ?: "Harmonica: ${state.displayHarpKey} (${state.tuning})"} • ${ordinal(state.position)} Position • Song Key: ${state.songKey} • Scale: ${state.scale.name}"

fun harpFinderMatches(state: CrossHarpState, songKey: String, scale: ScaleDefinition): List<HarpFinderMatch> =
    state.ownedHarps.mapNotNull { entry ->
        // Entries whose custom configuration can't be found or loaded are skipped
        val model = entry.customConfigurationId
            ?.let { id -> state.customHarps.find { it.id == id }?.let(::loadCustomHarmonica) ?: return@mapNotNull null }
            ?: loadHarmonica(entry.key, entry.tuning)
        // The +1 on both indexes cancels out in the subtraction. Song D (2) on a model with tonic
        // C (0) gives (3-1+12)%12+1 = 3.
        val position = positionFor(songKeyIndex = circleIndex(songKey) + 1, harpKeyIndex = circleIndex(model.tonicKey) + 1)
        // The two octave counts differ only in the final flag passed, false and then true.
        HarpFinderMatch(
            entry,
            position,
            availableOctaveCount(model, songKey, scale, false),
            availableOctaveCount(model, songKey, scale, true),
        )
    }
        .sortedWith(
            compareBy<HarpFinderMatch> { it.playabilityRank }
                .thenBy { it.position }
                .thenBy { pitchClass(it.entry.bareKey) }
                .thenBy { it.entry.register.ordinal }
                .thenBy { it.entry.tuning }
        )

fun availableTuningChoices(state: CrossHarpState): List<OwnedHarpEntry> {
    // If no owned entry carries the selected custom id, state.harpKey is used.
    val key = state.selectedCustomId?.let { id -> state.ownedHarps.find { it.customConfigurationId == id }?.key } ?: state.harpKey
    // Entries with a custom configuration also pass this filter when their key matches.
    val builtIns = state.ownedHarps.filter { it.key == key }
    // Adds the current key and tuning when no custom is selected, so it is listed even when that
    // harp is not owned.
    val current = if (state.selectedCustomId == null) OwnedHarpEntry(state.harpKey, state.tuning) else null
    // distinctBy keeps the first occurrence, so an owned entry wins over the synthesized current
    // one. Sorting puts built-ins before customs, then follows HarmonicaTuning order, places
    // unknown tunings last, and breaks ties alphabetically.
    return (builtIns + listOfNotNull(current))
        .distinctBy { it.customConfigurationId ?: it.tuning }
        .sortedWith(
            compareBy<OwnedHarpEntry> { if (it.customConfigurationId == null) 0 else 1 }
                .thenBy { entry -> HarmonicaTuning.entries.indexOfFirst { it.displayName == entry.tuning }.let { index -> if (index < 0) Int.MAX_VALUE else index } }
                .thenBy { it.tuning.lowercase() }
        )
}
