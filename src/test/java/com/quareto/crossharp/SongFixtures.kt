package com.quareto.crossharp

import org.json.JSONArray
import org.json.JSONObject

/** A small score in the JSON that [RecognizedScore.decode] reads, and songs built on it. */
object SongFixtures {
    private const val bar = 3840

    private data class N(val measure: Int, val start: Int, val midi: Int, val ticks: Int, val kind: String, val dot: Boolean)

    /** Bars 1–2 repeat, bar 4 ends the tune. */
    private val notes = listOf(
        N(0, 0, 62, 960, "quarter", false), N(0, 960, 66, 960, "quarter", false),
        N(0, 1920, 69, 960, "quarter", false), N(0, 2880, 74, 960, "quarter", false),
        N(1, 0, 76, 480, "eighth", false), N(1, 480, 74, 480, "eighth", false),
        N(1, 960, 73, 480, "eighth", false), N(1, 1440, 71, 480, "eighth", false),
        N(1, 1920, 69, 1920, "half", false),
        N(2, 0, 67, 1440, "quarter", true), N(2, 1440, 66, 480, "eighth", false),
        N(2, 1920, 64, 960, "quarter", false),
        N(3, 0, 72, 960, "quarter", false), N(3, 960, 62, 2880, "half", true),
    )

    val scoreJson: String = JSONObject().apply {
        put("ticksPerQuarter", 960)
        put("keySignature", JSONObject().put("fifths", 2))
        put("timeSignature", JSONObject().put("beats", 4).put("beatType", 4))
        put("measures", JSONArray((0..3).map {
            JSONObject().put("id", it).put("expectedDurationTicks", bar).put("detectedDurationTicks", bar)
                .put("repeatStart", it == 0).put("repeatEnd", it == 1).put("finalBarline", it == 3)
        }))
        put("repeatRegions", JSONArray().put(JSONObject().put("startMeasureId", 0).put("endMeasureId", 1).put("passes", 2)))
        put("beamGroups", JSONArray().put(JSONObject().put("id", 1).put("noteIds", JSONArray(listOf(4, 5, 6, 7))).put("beamCount", 1)))
        put("rests", JSONArray().put(JSONObject().put("id", 100).put("measureId", 2).put("startTick", 2880).put("durationTicks", 960).put("durationKind", "quarter")))
        put("notes", JSONArray(notes.mapIndexed { id, (measure, start, midi, ticks, kind, dot) ->
            JSONObject().put("id", id).put("measureId", measure).put("startTick", start).put("midi", midi)
                .put("durationTicks", ticks).put("durationKind", kind).put("augmentationDot", dot)
                .put("beamCount", if (kind == "eighth") 1 else 0)
        }))
    }.toString()

    fun settings(key: String = "C") = HarpSettingsSnapshot(key, "Standard Richter", 2, "Major", false, 440)

    fun song(title: String = "The Test Reel", json: String? = scoreJson) = SongSummary(
        title = title,
        variations = listOf(
            SongVariation(name = "Main", settings = settings(), recognitionJson = json, tuneKey = "D", tempoBpm = 120, harpOctaveShift = 0, harpRecommendationInitialized = true),
            SongVariation(name = "On A", settings = settings("A"), recognitionJson = json, tuneKey = "D", tempoBpm = 120, harpOctaveShift = 0, harpRecommendationInitialized = true),
        ),
    )
}
