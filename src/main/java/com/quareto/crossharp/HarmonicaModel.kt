package com.quareto.crossharp

/**
 * Harp registers; the key prefix ("LL", "L", none, "H") selects one and moves hole 1 by whole octaves.
 */
enum class HarpRegister(val prefix: String, val displayName: String, val octaveShift: Int) {
    LowLow("LL", "Low Low", -2),
    Low("L", "Low", -1),
    Standard("", "Standard", 0),
    High("H", "High", 1);

    /** Keys this register is made in. */
    val keys: List<String>
        get() = when (this) {
            LowLow -> lowLowKeys
            Low -> lowKeys
            Standard -> standardKeys
            High -> highKeys
        }
}

/**
 * The built-in tunings, in semitones from the harp's key over ten holes (hole 1 blow is 0).
 */
enum class HarmonicaTuning(val displayName: String, internal val layout: TuningMap) {
    StandardRichter("Standard Richter", TuningMap(listOf(0, 4, 7, 12, 16, 19, 24, 28, 31, 36), listOf(2, 7, 11, 14, 17, 21, 23, 26, 29, 33))),
    PaddyRichter("Paddy Richter", TuningMap(listOf(0, 4, 9, 12, 16, 19, 24, 28, 31, 36), listOf(2, 7, 11, 14, 17, 21, 23, 26, 29, 33))),
    Easy3rd("Easy 3rd", TuningMap(listOf(0, 4, 7, 12, 16, 19, 24, 28, 31, 36), listOf(2, 7, 9, 14, 17, 21, 23, 26, 29, 33))),
    CountryTuning("Country Tuning", TuningMap(listOf(0, 4, 7, 12, 16, 19, 24, 28, 31, 36), listOf(2, 7, 11, 14, 18, 21, 23, 26, 29, 33))),
    PowerBender("PowerBender", TuningMap(listOf(0, 4, 7, 12, 16, 19, 21, 24, 28, 31), listOf(2, 7, 11, 14, 19, 23, 24, 26, 29, 33))),
    PowerDraw("PowerDraw", TuningMap(listOf(0, 4, 7, 12, 16, 19, 21, 24, 28, 31), listOf(2, 7, 11, 14, 17, 21, 23, 26, 29, 33))),
}

/** One hole (number is 1-based); bends are listed shallowest first. */
data class HarmonicaHole(
    val number: Int,
    val blow: InstrumentNote,
    val draw: InstrumentNote,
    val blowBends: List<InstrumentNote>,
    val drawBends: List<InstrumentNote>,
)

/** A playable harp: its key (without register prefix) and its holes. */
data class HarmonicaModel(val tonicKey: String, val holes: List<HarmonicaHole>) {
    /** Per hole: blow, blow bends, draw, draw bends. */
    val notesInHoleOrder: List<InstrumentNote>
        get() = holes.flatMap { listOf(it.blow) + it.blowBends + it.draw + it.drawBends }
}

/**
 * Builds a harp for a register-prefixed key ("LLF", "LD", "C", "HG") in a built-in tuning. The
 * standard register runs from G3 (G harp) to F♯4 (F♯ harp) for hole 1 blow.
 */
fun loadHarmonica(key: String, tuning: String): HarmonicaModel {
    val layout = HarmonicaTuning.entries.firstOrNull { it.displayName == tuning }?.layout
        ?: throw IllegalArgumentException("Unknown tuning: $tuning")
    val entry = OwnedHarpEntry(key, tuning)
    val keyClass = pitchClass(entry.bareKey)
    val hole1 = 60 + keyClass - (if (keyClass >= 7) 12 else 0) + 12 * entry.register.octaveShift
    return buildHarmonica(entry.bareKey, layout.blow.map { hole1 + it }, layout.draw.map { hole1 + it })
}

/** Builds a harp from a custom configuration's reed notes such as "C4", "E♭4" or "F#5". */
fun loadCustomHarmonica(config: SeydelConfig): HarmonicaModel {
    val blow = config.blowNotes.map(::midiForNoteName)
    val tonicKey = circleKeys.first { pitchClass(it) == ((blow.first() % 12) + 12) % 12 }
    return buildHarmonica(tonicKey, blow, config.drawNotes.map(::midiForNoteName))
}

/** MIDI number of a note name with octave, C4 being 60. */
internal fun midiForNoteName(name: String): Int {
    val match = Regex("""([A-G])([#♯b♭]?)(-?\d+)""").matchEntire(name.trim())
        ?: throw IllegalArgumentException("Not a note: $name")
    val (letter, accidental, octave) = match.destructured
    val natural = mapOf('C' to 0, 'D' to 2, 'E' to 4, 'F' to 5, 'G' to 7, 'A' to 9, 'B' to 11).getValue(letter[0])
    val shift = when (accidental) { "#", "♯" -> 1; "b", "♭" -> -1; else -> 0 }
    return (octave.toInt() + 1) * 12 + natural + shift
}

/**
 * The higher-pitched reed's note of a hole bends down a semitone per step until one semitone above the other reed.
 */
private fun buildHarmonica(tonicKey: String, blow: List<Int>, draw: List<Int>): HarmonicaModel {
    fun note(hole: Int, pitch: Int, isBlow: Boolean, steps: Int) = InstrumentNote(
        id = "${hole + 1}${if (isBlow) "B" else "D"}$steps",
        absolutePitch = pitch,
        displayName = contextualNoteName(pitch, tonicKey),
        hole = hole,
        isBlow = isBlow,
        bendSteps = steps,
    )
    val holes = blow.indices.map { hole ->
        val b = blow[hole]
        val d = draw[hole]
        HarmonicaHole(
            number = hole + 1,
            blow = note(hole, b, true, 0),
            draw = note(hole, d, false, 0),
            blowBends = (1 until b - d).map { note(hole, b - it, true, it) },
            drawBends = (1 until d - b).map { note(hole, d - it, false, it) },
        )
    }
    return HarmonicaModel(tonicKey, holes)
}
