package com.quareto.crossharp

data class SeydelConfig(
    val id: String,
    val displayName: String,
    val blowNotes: List<String>,
    val drawNotes: List<String>,
    val blowValves: List<Boolean>,
    val drawValves: List<Boolean>,
    val referenceDate: String,
    val referenceInstrument: String,
    val referenceTuning: String,
) {
    val tuningFrequency: Double?
        get() {
            // Accepts forms like "440 Hz" or "442,5hz", where a comma decimal becomes a point.
            // Values outside 432–445 return null.
            val frequency = Regex("""(\d+(?:[.,]\d+)?)\s*Hz""", RegexOption.IGNORE_CASE)
                .find(referenceTuning)
                ?.groupValues
                ?.get(1)
                ?.replace(',', '.')
                ?.toDoubleOrNull()
            return frequency?.takeIf { it in 432.0..445.0 }
        }

    /** Key from the pitch of blow 1, with the register prefix its octave gives ("C4" → "C", "F3" → "LF"). */
    val harpKey: String
        get() {
            val pitch = midiForNoteName(blowNotes.first())
            val prefix = when {
                pitch >= 67 -> "H"
                pitch >= 55 -> ""
                pitch >= 43 -> "L"
                else -> "LL"
            }
            return prefix + keyNames[pitch % 12]
        }

    /** The built-in tuning whose reeds lie as these do from blow 1; Standard Richter when none does. */
    val tuning: String
        get() {
            val hole1 = midiForNoteName(blowNotes.first())
            val blow = blowNotes.map { midiForNoteName(it) - hole1 }
            val draw = drawNotes.map { midiForNoteName(it) - hole1 }
            val match = HarmonicaTuning.entries.firstOrNull { it.layout.blow == blow && it.layout.draw == draw }
            return (match ?: HarmonicaTuning.StandardRichter).displayName
        }

    /** Trumpeter instruments are drawn in their own layout. */
    val trumpeterRendering: Boolean
        get() = referenceInstrument.contains("Trumpeter", ignoreCase = true)
}

private val keyNames = listOf("C", "D♭", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B")
