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
}
