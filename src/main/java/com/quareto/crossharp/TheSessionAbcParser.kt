/*
 * Turns an ABC tune text into a JSON score string plus a tonic and a mode, measuring time in ticks
 * at 480 per quarter note. The Parser reads the M:, L: and K: headers, falling back to the tune
 * type and key arguments. It then walks the rest of the body one character at a time, appending
 * notes, rests, measures, beam groups, tuplets and repeat regions while advancing shared tick
 * counters. After the scan it closes the open beam, tuplet and measure, and fails when no note was
 * found. It may then replace a header-less meter with one inferred from the commonest measure
 * length, and only after that serializes, so expected measure lengths use the final meter.
 */
package com.quareto.crossharp

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object TheSessionAbcParser {

    /**
     * Every duration is an integer tick count on this scale: whole 1920, half 960, eighth 240,
     * sixteenth 120.
     */
    private const val ticksPerQuarter = 480

    /**
     * Each call builds a fresh Parser, so no state carries between tunes. It throws through
     * error() when the body holds no note or ends inside a note.
     */
    fun parse(
        abc: String,
        key: String,
        tuneType: String,
        settingId: Int
    ): TheSessionParsedScore = Parser(abc, key, tuneType, settingId).parse()

    /**
     * Only lines whose first character is a letter and whose second is a colon count. The
     * two-character prefix such as "K:" is the map key and the trimmed rest is the value. When a
     * field repeats, the later line wins because associate overwrites earlier pairs.
     */
    private fun headers(abc: String): Map<String, String> =
        abc.lineSequence().map { it.trim() }.filter { it.length >= 2 && it[0].isLetter() && it[1] == ':' }
            .associate { it.substring(0, 2) to it.substring(2).trim() }

    /**
     * Removes every field line, including ones inside the tune body, so a mid-tune K: or M:
     * changes neither the notes nor the meter.
     */
    private fun musicBody(abc: String): String =
        abc.lineSequence().filterNot { isHeaderLine(it.trim()) }.joinToString("\n")

    private fun isHeaderLine(text: String) = text.length >= 2 && text[0].isLetter() && text[1] == ':'

    private fun meter(value: String): Meter {
        val normalized = value.lowercase().trim()
        val numeric = normalized.split('/')
        // A numeric value such as "6/8" wins; anything else, like "C" or a tune type, falls
        // through to the name checks below.
        numeric.takeIf { it.size == 2 }?.let { parts ->
            val beats = parts[0].toIntOrNull()
            val beatType = parts[1].toIntOrNull()
            if (beats != null && beatType != null && beatType > 0) return Meter(beats, beatType)
        }
        // Order matters: "slip jig" also contains "jig", so slip and slide are tested first and
        // give 9/8 and 12/8 rather than 6/8. Unmatched text means 4/4.
        return when {
            "slip" in normalized -> Meter(9, 8)
            "slide" in normalized -> Meter(12, 8)
            "jig" in normalized -> Meter(6, 8)
            "waltz" in normalized || "mazurka" in normalized -> Meter(3, 4)
            "polka" in normalized -> Meter(2, 4)
            "three-two" in normalized -> Meter(3, 2)
            else -> Meter(4, 4)
        }
    }

    /**
     * Maps a measure length in ticks back to a signature. 1440 ticks fit both 3/4 and 6/8, and
     * 2880 fit both 6/4 and 12/8, so jig and slide tune types pick the compound form first.
     */
    private fun meterForMeasureTicks(ticks: Int, tuneType: String): Meter {
        if (
            ticks == 1440 &&
            "jig" in tuneType.lowercase()
        ) return Meter(6, 8)
        if (
            ticks == 2880 &&
            "slide" in tuneType.lowercase()
        ) return Meter(12, 8)
        // Quarter multiples become n/4 (1440 gives 3/4 for a waltz) and eighth multiples become
        // n/8 (1200 gives 5/8). Lengths fitting neither fall back to the tune-type meter, whose
        // length may differ; the caller checks that before using it.
        return when {
            ticks % ticksPerQuarter == 0 -> Meter(ticks / ticksPerQuarter, 4)
            ticks % (ticksPerQuarter / 2) == 0 -> Meter(ticks / (ticksPerQuarter / 2), 8)
            else -> meter(tuneType)
        }
    }

    /**
     * Converts the L: fraction to the ticks of one unmarked note: "1/8" gives 1920 * 1 / 8 = 240
     * and "1/16" gives 120. A missing header, a non-numeric part or a denominator of zero or below
     * all yield the default of 240.
     */
    private fun unitTicks(value: String?): Int {
        val parts = value?.split('/').orEmpty()
        val numerator = parts.getOrNull(0)?.toIntOrNull() ?: return ticksPerQuarter / 2
        val denominator = parts.getOrNull(1)?.toIntOrNull() ?: return ticksPerQuarter / 2
        if (denominator <= 0) return ticksPerQuarter / 2
        return ticksPerQuarter * 4 * numerator / denominator
    }

    /**
     * Sharp and flat signs are normalized and spaces dropped, so "F♯ Minor" becomes "f#minor". The
     * mode comes from the first matching substring, in the order listed.
     */
    private fun keyInfo(value: String): KeyInfo {
        val normalized = value.replace("♯", "#").replace("♭", "b")
            .replace(" ", "").lowercase()
        val mode = when {
            "mix" in normalized -> "mixolydian"
            "dor" in normalized -> "dorian"
            "phr" in normalized -> "phrygian"
            "lyd" in normalized -> "lydian"
            "loc" in normalized -> "locrian"
            "min" in normalized || "aeo" in normalized -> "minor"
            else -> "major"
        }
        // A second character of '#' or 'b' joins the letter, so "ebmaj" gives the tonic "eb" and
        // "ador" gives "a".
        val tonic = if (normalized.length >= 2 && normalized[1] in "#b") {
            normalized.take(2)
        } else {
            normalized.take(1)
        }
        val tonicClass = tonicPitchClass(tonic)
        // Each offset moves the tonic to its relative major, e.g. A dorian: 9 - 2 = 7, the pitch
        // class of G.
        val modeOffset = when (mode) {
            "minor" -> -9
            "dorian" -> -2
            "phrygian" -> -4
            "lydian" -> -5
            "mixolydian" -> -7
            "locrian" -> -11
            else -> 0
        }
        // For A dorian, keyClass 7 gives one fifth, since 1 * 7 = 7 and no other value in -7..7
        // matches. Pitch class 6 matches both 6 and -6; minByOrNull keeps the first it meets, so
        // the result is -6.
        val keyClass = positiveModulo(tonicClass + modeOffset, 12)
        // Smallest signature (in fifths) whose major key matches the relative pitch class.
        val fifths = (-7..7)
            .filter { positiveModulo(it * 7, 12) == keyClass }
            .minByOrNull { abs(it) } ?: 0
        // The name spells the tonic itself, not the relative major, and uses flat spellings only
        // when the tonic text holds a 'b'. The accidental map follows the signature.
        return KeyInfo(keyName(tonicClass, tonic.contains('b')), fifths, mode, accidentals(fifths))
    }

    /**
     * Letters c through a give their natural classes and any other character gives 11. A '#'
     * anywhere adds one and a 'b' anywhere subtracts one, wrapped into 0..11, so "f#" gives 6 and
     * "eb" gives 3.
     */
    private fun tonicPitchClass(tonic: String): Int {
        val natural = when (tonic.firstOrNull()) {
            'c' -> 0
            'd' -> 2
            'e' -> 4
            'f' -> 5
            'g' -> 7
            'a' -> 9
            else -> 11
        }
        val alter = when {
            '#' in tonic -> 1
            'b' in tonic -> -1
            else -> 0
        }
        return positiveModulo(natural + alter, 12)
    }

    /**
     * Builds the signature as a map from uppercase letter to alteration: 2 fifths gives F and C at
     * +1, -3 gives B, E and A at -1, and 0 gives an empty map. Note lookups use the uppercased
     * letter, so the map covers every octave.
     */
    private fun accidentals(fifths: Int): Map<Char, Int> {
        val result = mutableMapOf<Char, Int>()
        if (fifths > 0) listOf('F', 'C', 'G', 'D', 'A', 'E', 'B').take(fifths).forEach { result[it] = 1 }
        if (fifths < 0) listOf('B', 'E', 'A', 'D', 'G', 'C', 'F').take(-fifths).forEach { result[it] = -1 }
        return result
    }

    private fun keyName(pitchClass: Int, preferFlat: Boolean): String {
        val sharp = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
        val flat = listOf("C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B")
        return (if (preferFlat) flat else sharp)[positiveModulo(pitchClass, 12)]
    }

    /**
     * Spells a MIDI number with sharps only, whatever the key. The octave digit is midi / 12 - 1,
     * so 60 gives "C4" and 70 gives "A♯4".
     */
    private fun writtenPitch(midi: Int): String {
        val names = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
        return names[positiveModulo(midi, 12)] + (midi / 12 - 1)
    }

    /**
     * Keeps results in 0 until modulo - 1 even for negative input: -9 with modulo 12 gives (-9 +
     * 12) % 12 = 3.
     */
    private fun positiveModulo(value: Int, modulo: Int) = ((value % modulo) + modulo) % modulo

    /**
     * Holds all per-tune state in mutable fields that the scan updates in place. parse reads the
     * body through the shared index and leaves every list filled for scoreObject.
     */
    private class Parser(
        abc: String,
        key: String,
        private val tuneType: String,
        private val settingId: Int
    ) {
        private val notes = mutableListOf<ParsedNote>()
        private val rests = mutableListOf<ParsedRest>()
        private val measures = mutableListOf<ParsedMeasure>()
        private val beams = mutableListOf<ParsedBeam>()
        private val tuplets = mutableListOf<ParsedTuplet>()
        /**
         * Stored as finished JSON objects and wrapped directly into the output array.
         */
        private val repeatRegions = mutableListOf<JSONObject>()
        /**
         * Keyed by the unaltered MIDI number of a letter and octave, valued by its written
         * alteration; cleared when each measure closes.
         */
        private val carriedAccidentals = mutableMapOf<Int, Int>()
        /**
         * Ids of consecutive notes short enough to beam, waiting for flushBeam to turn them into a
         * group.
         */
        private val beamNoteIds = mutableListOf<Int>()
        /**
         * Multiplier for the next event's length, set by a broken rhythm and reset to 1/1 once
         * that event is read.
         */
        private var nextDurationNumerator = 1
        private var nextDurationDenominator = 1
        private val tupletNoteIds = mutableListOf<Int>()
        /**
         * False when M: is missing or blank; only then may the meter be inferred after parsing.
         */
        private val hasExplicitMeter: Boolean
        private var meter: Meter
        private val unitTicks: Int
        private val keyInfo: KeyInfo
        /**
         * The music body only. index walks it, and every helper advances index past what it
         * consumed.
         */
        private val characters: CharArray
        private var index = 0
        /**
         * Tick position from the start of the tune, kept in step with measureTick and rewound for
         * chord notes.
         */
        private var absoluteTick = 0
        /**
         * Ticks since the current measure began; this becomes the measure's detected length when
         * it closes.
         */
        private var measureTick = 0
        /**
         * Stays false until an event lands, so bars with nothing between them add no empty
         * measure.
         */
        private var measureHasContent = false
        /**
         * Set by a start-repeat barline and copied onto the next measure that closes.
         */
        private var pendingRepeatStart = false
        private var sourceSystemId = 0
        /**
         * A break seen mid-measure is held here so the current measure keeps its system id.
         */
        private var pendingSystemBreak = false
        private var hasExplicitSystemBreak = false
        /**
         * Index of the measure after the latest start-repeat sign, cleared once a repeat end uses
         * it.
         */
        private var activeRepeatStart: Int? = null
        /**
         * First measure after the last repeat end, used as the start of a repeat that has no start
         * sign.
         */
        private var impliedRepeatStart = 0
        /**
         * Events still to be counted in the open tuplet; zero means none is open.
         */
        private var tupletRemaining = 0
        private var tupletActual = 0
        private var tupletNormal = 0

        /**
         * Header values take priority over the constructor arguments. With no M:, the tune type
         * names the meter; with no K:, the key argument is parsed.
         */
        init {
            val headers = TheSessionAbcParser.headers(abc)
            val meterValue = headers["M:"]?.trim()
            hasExplicitMeter = !meterValue.isNullOrBlank()
            meter = TheSessionAbcParser.meter(meterValue ?: tuneType)
            unitTicks = TheSessionAbcParser.unitTicks(headers["L:"])
            keyInfo = TheSessionAbcParser.keyInfo(headers["K:"] ?: key)
            characters = TheSessionAbcParser.musicBody(abc).toCharArray()
        }

        fun parse(): TheSessionParsedScore {
            // Each branch advances index, which is what lets the loop end. Whitespace also ends
            // the open beam.
            while (index < characters.size) {
                val character = characters[index]
                when {
                    character.isWhitespace() -> {
                        flushBeam()
                        index++
                    }
                    // A comment runs to the end of its line; the newline is then handled as
                    // whitespace.
                    character == '%' -> skipUntilNewline()
                    // Chord symbols and annotations in quotes are skipped and take no time.
                    character == '"' -> {
                        flushBeam()
                        skipDelimited('"')
                    }
                    // Grace notes inside braces are skipped, so they add no notes and no ticks.
                    character == '{' -> {
                        flushBeam()
                        skipThrough('}')
                    }
                    // A well-formed "!name!" decoration is skipped; a lone '!' is read as a system
                    // break.
                    character == '!' -> {
                        flushBeam()
                        if (!skipDecoration('!')) {
                            registerSystemBreak()
                        }
                    }
                    character == '+' -> {
                        flushBeam()
                        skipDecoration('+')
                    }
                    // A digit after '(' opens a tuplet, e.g. "(3"; a bare '(' opens a slur and is
                    // ignored.
                    character == '(' -> {
                        val actual = integer(index + 1)
                        if (actual != null) {
                            beginTuplet(actual)
                            // Steps past the '(' and every digit of the count.
                            index += actual.toString().length + 1
                        } else {
                            index++
                        }
                    }
                    // Slur ends, ties, rolls and staccato dots are ignored, so tied notes stay
                    // separate events.
                    character == ')' || character == '-' || character == '~' || character == '.' -> index++
                    character == '>' || character == '<' -> applyBrokenRhythm(character)
                    // '[' opens a chord only when a note or accidental follows. Otherwise it
                    // belongs to a barline such as "[|" or "[1".
                    character == '[' && index + 1 < characters.size && characters[index + 1].isNoteStart() -> parseChord()
                    character.isBarCharacter() -> parseBarline()
                    // 'z' is a rest and 'x' an invisible rest; both are recorded as rests.
                    character.isNoteStart() || character == 'z' || character == 'x' -> parseEvent()
                    else -> index++
                }
            }
            // Order matters. A tuplet group takes measures.size as its measure, so it must close
            // while the last measure is still open. Meter inference reads the closed measures
            // before scoreObject reads the meter.
            flushBeam()
            finalizeTupletIfNeeded()
            finalizeMeasure(finalBarline = true)
            if (notes.isEmpty()) error("No melody notes were found in this ABC setting.")
            inferMissingMeterIfNeeded()

            // The tonic and mode returned here are those of the key header, not of the
            // relative-major signature.
            return TheSessionParsedScore(
                scoreObject().toString(),
                keyInfo.tonic,
                keyInfo.mode
            )
        }

        /**
         * Reads one note or rest in this order: accidental signs, the letter, octave marks and a
         * length. It then advances both tick counters.
         */
        private fun parseEvent() {
            var explicitAccidental = 0
            var hasExplicitAccidental = false
            var explicitAccidentalKind = ""
            while (index < characters.size) {
                when (characters[index]) {
                    '^' -> {
                        // Signs add up, so "^^" gives +2 and "__" gives -2. '=' resets to 0, and
                        // the kind records the last sign read.
                        explicitAccidental++
                        hasExplicitAccidental = true
                        explicitAccidentalKind = "sharp"
                        index++
                    }
                    '_' -> {
                        explicitAccidental--
                        hasExplicitAccidental = true
                        explicitAccidentalKind = "flat"
                        index++
                    }
                    '=' -> {
                        explicitAccidental = 0
                        hasExplicitAccidental = true
                        explicitAccidentalKind = "natural"
                        index++
                    }
                    else -> break
                }
            }
            // An accidental sign at the very end of the body leaves no letter to read.
            if (index >= characters.size) error("The ABC setting contains an incomplete note.")

            val letter = characters[index++]
            var octave = 0
            // Each apostrophe raises the pitch by 12 and each comma lowers it by 12: "c'" is 84
            // and "C," is 48.
            while (index < characters.size && (characters[index] == '\'' || characters[index] == ',')) {
                octave += if (characters[index] == '\'') 12 else -12
                index++
            }
            val (numerator, denominator) = parseLength()
            // Applies unit length, written length and any broken-rhythm factor left to right with
            // integer division. Unit 240, a written "3/2" and a pending 1/2 give 240 * 3 / 2 * 1 /
            // 2 = 180.
            val rawDuration = unitTicks * numerator / denominator.coerceAtLeast(1) *
                nextDurationNumerator / nextDurationDenominator.coerceAtLeast(1)
            // The broken-rhythm factor applies to this one event only.
            nextDurationNumerator = 1
            nextDurationDenominator = 1
            // Inside a tuplet the length is scaled by normal/actual, so a triplet eighth is 240 *
            // 2 / 3 = 160. Results below 30 are raised to 30.
            val duration = (if (tupletRemaining > 0) rawDuration * tupletNormal / tupletActual.coerceAtLeast(1) else rawDuration)
                .coerceAtLeast(30)

            // The open measure's id equals the count of closed measures.
            val measureId = measures.size
            // Rest ids count notes and rests together, while note ids count notes only.
            val eventId = notes.size + rests.size
            if (letter == 'z' || letter == 'x') {
                // A rest ends the current beam.
                flushBeam()
                rests += ParsedRest(
                    eventId,
                    measureId,
                    measureTick,
                    duration,
                    durationKind(duration)
                )
            } else {
                // The MIDI number of the plain letter and octave; this unaltered number keys the
                // carried accidentals.
                val midi = midi(letter) + octave
                // Explicit accidentals carry through the rest of the measure.
                val alteration = when {
                    // A written sign is stored for this letter and octave, so later unmarked notes
                    // at that pitch in the measure reuse it. '=' stores 0, which overrides the key
                    // signature.
                    hasExplicitAccidental -> {
                        carriedAccidentals[midi] = explicitAccidental
                        explicitAccidental
                    }
                    carriedAccidentals.containsKey(midi) -> carriedAccidentals[midi] ?: 0
                    else -> keyInfo.defaultAccidentals[letter.uppercaseChar()] ?: 0
                }
                val noteId = notes.size
                val durationKind = durationKind(duration)
                val beamCount = beamCount(duration)
                notes += ParsedNote(
                    noteId,
                    measureId,
                    midi + alteration,
                    measureTick,
                    duration,
                    durationKind,
                    isDotted(duration, durationKind),
                    beamCount,
                    explicitAccidentalKind
                )
                // Notes of 240 ticks or less join the open beam; a longer note ends the beam
                // without joining it.
                if (beamCount > 0) {
                    beamNoteIds += noteId
                } else {
                    flushBeam()
                }
                // Only notes join the tuplet group, though rests still count toward its length
                // below.
                if (tupletRemaining > 0) tupletNoteIds += noteId
            }
            // Both counters advance by the scaled length; parseChord rewinds them for notes that
            // sound together.
            measureTick += duration
            absoluteTick += duration
            measureHasContent = true
            // The tuplet closes once the tuplet's count of events has been read.
            if (tupletRemaining > 0) {
                tupletRemaining--
                if (tupletRemaining == 0) finalizeTupletIfNeeded()
            }
        }

        // The notes of an inline chord start together; the chord lasts as long as its first note.
        private fun parseChord() {
            // Skips the '[' and remembers the start ticks and the pending broken-rhythm factor.
            index++
            val chordTick = measureTick
            val chordAbsoluteTick = absoluteTick
            val durationNumerator = nextDurationNumerator
            val durationDenominator = nextDurationDenominator
            var chordDuration: Int? = null
            while (index < characters.size && characters[index] != ']') {
                if (characters[index].isNoteStart()) {
                    // Each note is rewound to the chord's start and given the same factor, because
                    // parseEvent advances the ticks and resets the factor.
                    measureTick = chordTick
                    absoluteTick = chordAbsoluteTick
                    nextDurationNumerator = durationNumerator
                    nextDurationDenominator = durationDenominator
                    parseEvent()
                    // E.g. "[Ac]" with unit 240 records 240 from the A; a longer c would not
                    // change it.
                    if (chordDuration == null) chordDuration = measureTick - chordTick
                } else {
                    // Any other character inside the brackets is skipped.
                    index++
                }
            }
            // Consumes the closing ']' when present; an unclosed chord runs to the end of the
            // body.
            if (index < characters.size) index++
            measureTick = chordTick + (chordDuration ?: 0)
            absoluteTick = chordAbsoluteTick + (chordDuration ?: 0)
        }

        /**
         * Reads one run of bar characters as a token, then closes the measure that came before it.
         */
        private fun parseBarline() {
            flushBeam()
            val start = index
            while (index < characters.size && characters[index].isBarCharacter()) {
                // A '[' followed by a digit marks an ending such as "|[1". The bracket and one
                // digit end the token, so the characters after them are read as music.
                if (
                    characters[index] == '[' &&
                    index + 1 < characters.size &&
                    characters[index + 1].isDigit()
                ) {
                    index += 2
                    break
                }
                index++
            }
            val token = String(characters, start, index - start)
            // "::" counts as both an end and a start, so "|:A|B::C|D:|" yields two regions.
            val repeatStart = token.contains("|:") || token.contains("::")
            val repeatEnd = token.contains(":|") || token.contains("::")
            // A "|]" bar, or a token containing "[|" and ending in '|', marks a final barline.
            val finalBarline = token.contains("|]") || (token.contains("[|") && token.endsWith('|'))
            if (measureHasContent) {
                // measureId is read before finalizeMeasure adds the measure, so it is that
                // measure's id.
                val measureId = measures.size
                finalizeMeasure(repeatEnd = repeatEnd, finalBarline = finalBarline)
                if (repeatEnd) addRepeatRegion(measureId)
            } else if (repeatEnd && measures.isNotEmpty()) {
                addRepeatRegion(measures.lastIndex)
            }
            // The start applies to the measure that comes next, whose id is the current count.
            if (repeatStart) {
                pendingRepeatStart = true
                activeRepeatStart = measures.size
            }
        }

        /**
         * Without a start sign, a region begins after the previous repeat end, or at 0. In
         * "A|B|C:|D|E:|" the regions are 0-2 and 3-4, both marked impliedStart. Every region is
         * given two passes.
         */
        private fun addRepeatRegion(endingMeasureId: Int) {
            // coerceAtMost keeps the start from passing the end.
            val startMeasureId = activeRepeatStart ?: impliedRepeatStart.coerceAtMost(endingMeasureId)
            repeatRegions += JSONObject().apply {
                put("startMeasureId", startMeasureId)
                put("endMeasureId", endingMeasureId)
                put("passes", 2)
                put("impliedStart", activeRepeatStart == null)
                put("confidence", 1.0)
            }
            impliedRepeatStart = endingMeasureId + 1
            activeRepeatStart = null
        }

        private fun finalizeMeasure(
            repeatEnd: Boolean = false,
            finalBarline: Boolean = false
        ) {
            // Does nothing while the measure is empty, so the closing call in parse adds no
            // measure after a trailing barline.
            if (!measureHasContent) return
            measures += ParsedMeasure(
                measures.size,
                sourceSystemId,
                measureTick,
                pendingRepeatStart,
                repeatEnd,
                finalBarline
            )
            pendingRepeatStart = false
            measureTick = 0
            measureHasContent = false
            // Written accidentals last only until the barline.
            carriedAccidentals.clear()
            // A deferred break is applied after the measure is stored, so the measure keeps the
            // old system id and the next measure starts a new one.
            if (pendingSystemBreak) {
                sourceSystemId++
                pendingSystemBreak = false
            }
        }

        /**
         * Between measures the system id rises at once. With no measure yet nothing changes, so a
         * break before the first note does not shift ids.
         */
        private fun registerSystemBreak() {
            // Any break, even one before the music, turns on sourceSystemId output.
            hasExplicitSystemBreak = true
            if (measureHasContent) {
                pendingSystemBreak = true
            } else if (measures.isNotEmpty()) {
                sourceSystemId++
            }
        }

        private fun inferMissingMeterIfNeeded() {
            if (hasExplicitMeter) return
            // Picks the most common positive measure length, breaking ties toward the shorter one,
            // and requires it at least twice. Seven 1440-tick bars and one 720-tick pickup give
            // 1440, which a jig turns into 6/8.
            val frequentDuration = measures
                .map { it.detectedTicks }
                .filter { it > 0 }
                .groupingBy { it }
                .eachCount()
                .maxWithOrNull(compareBy<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key })
                ?.takeIf { it.value >= 2 }
            if (frequentDuration != null) {
                val inferred = meterForMeasureTicks(frequentDuration.key, tuneType)
                // The inferred meter is kept only when its length matches. A 1000-tick length
                // falls back to a reel's 4/4 of 1920 ticks and is rejected.
                if (inferred.measureTicks == frequentDuration.key) meter = inferred
            }
        }

        private fun flushBeam() {
            // A run needs two notes to form a group; a lone short note is dropped. Beam counts are
            // read by id at flush time, so changes made by a broken rhythm are included. An eighth
            // and a sixteenth give 2.
            if (beamNoteIds.size >= 2) {
                beams += ParsedBeam(
                    beams.size,
                    beamNoteIds.toList(),
                    beamNoteIds.mapNotNull { id -> notes.firstOrNull { it.id == id }?.beamCount }.maxOrNull()
                        ?: 1
                )
            }
            beamNoteIds.clear()
        }

        private fun beginTuplet(actual: Int) {
            flushBeam()
            tupletActual = actual
            // Two notes play in the time of three, three in the time of two, and any other n in
            // the time of n - 1, so "(5" gives 5:4 and "(1" gives 1:1.
            tupletNormal = when (actual) {
                2 -> 3
                3 -> 2
                else -> (actual - 1).coerceAtLeast(1)
            }
            // The group lasts for as many events as its count.
            tupletRemaining = actual
            tupletNoteIds.clear()
        }

        private fun finalizeTupletIfNeeded() {
            // Records the group under the open measure's id. A group with no notes, such as one
            // made only of rests, is not recorded, yet clearing both fields closes the tuplet
            // either way.
            if (tupletNoteIds.isNotEmpty()) {
                tuplets += ParsedTuplet(
                    tuplets.size,
                    measures.size,
                    tupletNoteIds.toList(),
                    tupletActual,
                    tupletNormal
                )
            }
            tupletNoteIds.clear()
            tupletRemaining = 0
        }

        private fun applyBrokenRhythm(symbol: Char) {
            var count = 0
            while (index < characters.size && characters[index] == symbol) {
                count++
                index++
            }
            // Each repeated symbol doubles the scale: '>' makes the previous note 3/2 and the next
            // 1/2, '>>' makes them 7/4 and 1/4, and '<' swaps the factors. Two eighths of 240
            // under "A>B" become 360 and 120.
            val scale = 1 shl count
            val firstNumerator = scale * 2 - 1
            // With no previous note, the symbols are consumed and no factor is set.
            if (notes.isNotEmpty()) {
                // The last note is taken out and appended again, so its id and place stay the same
                // while its length fields change.
                val note = notes.removeAt(notes.lastIndex)
                val oldDuration = note.durationTicks
                if (symbol == '>') {
                    note.durationTicks = note.durationTicks * firstNumerator / scale
                    nextDurationNumerator = 1
                    nextDurationDenominator = scale
                } else {
                    note.durationTicks = note.durationTicks / scale
                    nextDurationNumerator = firstNumerator
                    nextDurationDenominator = scale
                }
                note.durationKind = durationKind(note.durationTicks)
                note.augmentationDot = isDotted(note.durationTicks, note.durationKind)
                note.beamCount = beamCount(note.durationTicks)
                // The tick counters move by the change, so the next event starts where the altered
                // note now ends.
                val delta = note.durationTicks - oldDuration
                measureTick += delta
                absoluteTick += delta
                notes += note
            }
        }

        /**
         * Reads an optional number and then slashes: "3" gives 3/1, "/" 1/2, "//" 1/4, "3/4" 3/4
         * and "/3" 1/3. Zero parts are raised to 1.
         */
        private fun parseLength(): Pair<Int, Int> {
            val numerator = integer(index)
            val parsedNumerator = numerator ?: 1
            if (numerator != null) index += numerator.toString().length
            var denominator: Int
            if (index < characters.size && characters[index] == '/') {
                index++
                var slashes = 1
                while (index < characters.size && characters[index] == '/') {
                    slashes++
                    index++
                }
                val explicitDenominator = integer(index)
                if (explicitDenominator != null) {
                    denominator = explicitDenominator
                    index += explicitDenominator.toString().length
                } else {
                    denominator = 1 shl slashes
                }
            } else {
                denominator = 1
            }
            return parsedNumerator.coerceAtLeast(1) to denominator.coerceAtLeast(1)
        }

        /**
         * Returns the run of digits at start, or null when there is none or the run overflows an
         * Int. Callers advance index by the number's digit count.
         */
        private fun integer(start: Int): Int? {
            if (start >= characters.size || !characters[start].isDigit()) return null
            var end = start
            while (end < characters.size && characters[end].isDigit()) end++
            return String(characters, start, end - start).toIntOrNull()
        }

        /**
         * Stops on the newline, so the main loop then reads it as whitespace.
         */
        private fun skipUntilNewline() {
            while (index < characters.size && characters[index] != '\n') index++
        }

        /**
         * Expects index on the opening delimiter and also consumes the closing one; an unclosed
         * run ends at the end of the body.
         */
        private fun skipDelimited(delimiter: Char) {
            index++
            while (index < characters.size && characters[index] != delimiter) index++
            if (index < characters.size) index++
        }

        /**
         * Starts at the current character, which for '{' is not the delimiter being sought.
         */
        private fun skipThrough(delimiter: Char) {
            while (index < characters.size && characters[index] != delimiter) index++
            if (index < characters.size) index++
        }

        // Returns true when a delimited decoration was skipped; otherwise only the delimiter is consumed.
        private fun skipDecoration(delimiter: Char): Boolean {
            // Skips "!trill!" whole. A delimiter followed by a non-letter, with no closing
            // delimiter, or with whitespace or '|' inside consumes only itself, as for a
            // line-ending '!'.
            val start = index
            if (
                start + 1 < characters.size &&
                characters[start + 1].isLetter()
            ) {
                var closing = start + 2
                while (closing < characters.size && characters[closing] != delimiter) closing++
                val content = characters.drop(start + 1).take((closing - start - 1).coerceAtLeast(0))
                if (
                    closing < characters.size &&
                    content.none { it.isWhitespace() || it == '|' }
                ) {
                    index = closing + 1
                    return true
                }
            }
            index = start + 1
            return false
        }

        /**
         * Serializes the collected lists. Confidences are fixed at 1.0, and several sections stay
         * empty arrays.
         */
        private fun scoreObject(): JSONObject = JSONObject().apply {
            put("schemaVersion", "1.0")
            put("engineVersion", "the-session-abc-2")
            put("ticksPerQuarter", ticksPerQuarter)
            put("quality", JSONObject().put("status", "accepted").put("reasons", JSONArray()).put("suggestions", JSONArray()))
            put("keySignature", JSONObject().put("fifths", keyInfo.fifths).put("confidence", 1.0).put("hasChanges", false).put("tonic", keyInfo.tonic).put("mode", keyInfo.mode))
            put("timeSignature", JSONObject().put("beats", meter.beats).put("beatType", meter.beatType).put("confidence", 1.0))
            put("measures", JSONArray().apply {
                measures.forEach { measure ->
                    put(JSONObject().apply {
                        put("id", measure.id)
                        // Every measure is compared with the final meter, so a pickup bar reports
                        // underfull.
                        put("expectedDurationTicks", meter.measureTicks)
                        put("detectedDurationTicks", measure.detectedTicks)
                        put("rhythmStatus", when {
                            measure.detectedTicks == meter.measureTicks -> "complete"
                            measure.detectedTicks < meter.measureTicks -> "underfull"
                            else -> "overfull"
                        })
                        put("confidence", 1.0)
                        put("repeatStart", measure.repeatStart)
                        put("repeatEnd", measure.repeatEnd)
                        put("finalBarline", measure.finalBarline)
                        // Source system ids are only emitted when the ABC source has explicit system breaks.
                        if (hasExplicitSystemBreak) put("sourceSystemId", measure.sourceSystemId)
                    })
                }
            })
            put("repeatRegions", JSONArray(repeatRegions))
            put("voltaEndings", JSONArray())
            put("playbackMeasureOrder", JSONArray())
            put("beamGroups", JSONArray().apply {
                beams.forEach { beam ->
                    put(JSONObject().put("id", beam.id).put("noteIds", JSONArray(beam.noteIds)).put("beamCount", beam.beamCount).put("confidence", 1.0))
                }
            })
            put("tupletGroups", JSONArray().apply {
                tuplets.forEach { group ->
                    put(JSONObject().put("id", group.id).put("measureId", group.measureId).put("noteIds", JSONArray(group.noteIds)).put("actual", group.actual).put("normal", group.normal).put("confidence", 1.0))
                }
            })
            put("connections", JSONArray())
            put("rests", JSONArray().apply {
                rests.forEach { rest ->
                    put(JSONObject().put("id", rest.id).put("measureId", rest.measureId).put("startTick", rest.startTick).put("durationTicks", rest.durationTicks).put("durationKind", rest.durationKind).put("confidence", 1.0).put("timingConfidence", 1.0))
                }
            })
            put("notes", JSONArray().apply {
                // accidentalSource is "printed" only when a sign was written before the note.
                notes.forEach { note ->
                    put(JSONObject().put("id", note.id).put("measureId", note.measureId).put("midi", note.midi).put("writtenPitch", writtenPitch(note.midi)).put("startTick", note.startTick).put("durationTicks", note.durationTicks).put("durationKind", note.durationKind).put("augmentationDot", note.augmentationDot).put("beamCount", note.beamCount).put("explicitAccidental", note.explicitAccidental).put("accidentalSource", if (note.explicitAccidental.isEmpty()) "keySignature" else "printed").put("confidence", 1.0).put("durationConfidence", 1.0).put("timingConfidence", 1.0))
                }
            })
            put("warnings", JSONArray())
        }

        /**
         * Accidental signs count as note starts because a note may begin with them; rests are
         * checked separately.
         */
        private fun Char.isNoteStart() = this in "ABCDEFGabcdefg^_="
        /**
         * '[' and ']' count as bar characters, so tokens like "[|" and "|]" read as one barline.
         */
        private fun Char.isBarCharacter() = this == '|' || this == ':' || this == '[' || this == ']'

        /**
         * Uppercase letters sit in the octave from 60 (C) and lowercase from 72. A character other
         * than C to A maps to 11.
         */
        private fun midi(letter: Char): Int {
            val base = when (letter.uppercaseChar()) {
                'C' -> 0; 'D' -> 2; 'E' -> 4; 'F' -> 5; 'G' -> 7; 'A' -> 9; else -> 11
            }
            val octave = if (letter.isLowerCase()) 72 else 60
            return octave + base
        }

        /**
         * True only at exactly 1.5 times the base length: 360 is a dotted eighth, 720 a dotted
         * quarter, and 300 is not dotted.
         */
        private fun isDotted(duration: Int, kind: String): Boolean {
            val base = when (kind) {
                "whole" -> 1920; "half" -> 960; "quarter" -> 480; "eighth" -> 240; "sixteenth" -> 120; else -> 60
            }
            return duration == base * 3 / 2
        }

        /**
         * One beam line at 240 ticks or less, two at 120, three at 60; a triplet eighth of 160
         * gets one.
         */
        private fun beamCount(duration: Int) = when {
            duration <= 60 -> 3
            duration <= 120 -> 2
            duration <= 240 -> 1
            else -> 0
        }

        /**
         * Rounds down to the largest kind that fits: 360 is an eighth and 160 a sixteenth.
         */
        private fun durationKind(duration: Int) = when {
            duration >= 1920 -> "whole"
            duration >= 960 -> "half"
            duration >= 480 -> "quarter"
            duration >= 240 -> "eighth"
            duration >= 120 -> "sixteenth"
            else -> "thirty-second"
        }
    }

    /**
     * 6/8 gives 480 * 4 * 6 / 8 = 1440 ticks, and 9/8 gives 2160.
     */
    private data class Meter(val beats: Int, val beatType: Int) {
        val measureTicks = ticksPerQuarter * 4 * beats / beatType
    }

    private data class KeyInfo(
        val tonic: String,
        val fifths: Int,
        val mode: String,
        val defaultAccidentals: Map<Char, Int>
    )

    /**
     * midi already includes the alteration. The var fields change when a broken rhythm follows the
     * note.
     */
    private data class ParsedNote(
        val id: Int,
        val measureId: Int,
        val midi: Int,
        val startTick: Int,
        var durationTicks: Int,
        var durationKind: String,
        var augmentationDot: Boolean,
        var beamCount: Int,
        val explicitAccidental: String
    )

    private data class ParsedRest(
        val id: Int,
        val measureId: Int,
        val startTick: Int,
        val durationTicks: Int,
        val durationKind: String
    )

    /**
     * detectedTicks is the sum of event lengths in the measure, before any meter check.
     */
    private data class ParsedMeasure(
        val id: Int,
        val sourceSystemId: Int,
        val detectedTicks: Int,
        val repeatStart: Boolean,
        val repeatEnd: Boolean,
        val finalBarline: Boolean
    )

    private data class ParsedBeam(
        val id: Int,
        val noteIds: List<Int>,
        val beamCount: Int
    )

    /**
     * actual events take the time of normal ones.
     */
    private data class ParsedTuplet(
        val id: Int,
        val measureId: Int,
        val noteIds: List<Int>,
        val actual: Int,
        val normal: Int
    )
}
