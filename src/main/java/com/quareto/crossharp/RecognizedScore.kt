/*
 * Models a recognised music score decoded from JSON and derives playback data from it. decode
 * reads every field with opt-style lookups and defaults, so absent keys give empty lists or
 * fallback values, though malformed JSON or a non-object list element throws. notesIn and restsIn
 * select a measure's events in tick order, and playbackLength uses their ends to size a measure.
 * effectivePlaybackOrder expands repeat regions and volta endings into the measure ids to play.
 * Measures, notes and rests link only by integer id.
 */
package com.quareto.crossharp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent, null or non-array keys give an empty array.
 */
internal fun JSONObject.array(name: String): JSONArray = optJSONArray(name) ?: JSONArray()

/**
 * Tells an absent or null key apart from 0, which optInt alone would return.
 */
internal fun JSONObject.nullableInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

/**
 * Unlike the other helpers, getJSONObject throws on an element that is not an object.
 */
internal fun JSONArray.objects(): List<JSONObject> =
    List(length()) { index -> getJSONObject(index) }

/**
 * Non-numeric elements become 0.
 */
internal fun JSONArray.ints(): List<Int> = List(length()) { index -> optInt(index) }

internal fun JSONArray.strings(): List<String> = List(length()) { index -> optString(index) }

/**
 * Times are ticks, counted at ticksPerQuarter per quarter note.
 */
data class RecognizedScore(
    val schemaVersion: String,
    val engineVersion: String,
    val ticksPerQuarter: Int,
    val keySignature: KeySignature,
    val timeSignature: TimeSignature,
    val measures: List<Measure>,
    val repeatRegions: List<RepeatRegion>,
    val voltaEndings: List<VoltaEnding>,
    val playbackMeasureOrder: List<Int>,
    val beamGroups: List<BeamGroup>,
    val tupletGroups: List<TupletGroup> = emptyList(),
    val rests: List<Rest>,
    val notes: List<Note>,
    val qualityStatus: String,
    val warnings: List<String>
) {
    data class KeySignature(val fifths: Int, val confidence: Double)
    data class TimeSignature(val beats: Int, val beatType: Int, val confidence: Double)
    data class Measure(
        val id: Int,
        val sourceSystemId: Int?,
        val expectedDurationTicks: Int,
        val detectedDurationTicks: Int,
        val rhythmStatus: String,
        val repeatStart: Boolean,
        val repeatEnd: Boolean,
        val finalBarline: Boolean
    )
    /**
     * passes counts plays of the region; a VoltaEnding's pass is the 1-based pass on which it
     * plays.
     */
    data class RepeatRegion(val startMeasureId: Int, val endMeasureId: Int, val passes: Int)
    data class VoltaEnding(val startMeasureId: Int, val endMeasureId: Int, val pass: Int)
    data class BeamGroup(val id: Int, val noteIds: List<Int>, val beamCount: Int)
    data class TupletGroup(
        val id: Int,
        val measureId: Int,
        val noteIds: List<Int>,
        val actual: Int,
        val normal: Int
    )
    data class Rest(
        val id: Int,
        val measureId: Int,
        val startTick: Int,
        val durationTicks: Int,
        val durationKind: String
    )
    data class Note(
        val id: Int,
        val measureId: Int,
        val midi: Int,
        val writtenPitch: String,
        val startTick: Int,
        val durationTicks: Int,
        val durationKind: String,
        val augmentationDot: Boolean,
        val beamCount: Int,
        val explicitAccidental: String,
        val confidence: Double
    )

    /**
     * Ties at one tick sort by MIDI ascending, so chords run low to high; each call scans all
     * notes.
     */
    fun notesIn(measureId: Int): List<Note> = notes.asSequence()
        .filter { it.measureId == measureId }
        .sortedWith(compareBy<Note> { it.startTick }.thenBy { it.midi })
        .toList()

    fun restsIn(measureId: Int): List<Rest> = rests.asSequence()
        .filter { it.measureId == measureId }
        .sortedBy { it.startTick }
        .toList()

    /**
     * Content end is the furthest note or rest end: expected 3840 with a note ending at 4000 gives
     * 4000.
     */
    fun playbackLength(measure: Measure): Int {
        val contentEnd = maxOf(
            notesIn(measure.id).maxOfOrNull { it.startTick + it.durationTicks } ?: 0,
            restsIn(measure.id).maxOfOrNull { it.startTick + it.durationTicks } ?: 0
        )
        val notated = maxOf(measure.expectedDurationTicks, 1)
        // A lowest-id measure marked underfull, with a detected length from 1 to one below
        // notated, plays only that length: expected 3840, detected 960 and content ending at 960
        // give 960 rather than 3840.
        val firstMeasureId = measures.minOfOrNull { it.id }
        return if (
            firstMeasureId != null &&
            measure.id == firstMeasureId &&
            measure.rhythmStatus.equals("underfull", ignoreCase = true) &&
            measure.detectedDurationTicks in 1 until notated
        ) {
            maxOf(measure.detectedDurationTicks, contentEnd, 1)
        } else {
            maxOf(notated, contentEnd)
        }
    }

    fun effectivePlaybackOrder(followRepeats: Boolean): List<Int> =
        if (!followRepeats) {
            measures.map { it.id }.sorted()
        } else if (playbackMeasureOrder.isNotEmpty()) {
            playbackMeasureOrder
        } else if (repeatRegions.isEmpty()) {
            measures.map { it.id }.sorted()
        } else {
            val allIds = measures.map { it.id }.sorted()
            val out = ArrayList<Int>(allIds.size * 2)
            var i = 0
            // No measures gives an empty order.
            var firstPendingId = allIds.firstOrNull() ?: return emptyList()
            // Regions run in order of end id; firstPendingId lifts a later region's start past the
            // previous end, so overlapping regions do not replay shared measures, and a region
            // inside an earlier one is skipped.
            repeatRegions.sortedBy { it.endMeasureId }.forEach { rr ->
                val start = maxOf(rr.startMeasureId, firstPendingId)
                if (start > rr.endMeasureId) return@forEach
                // Measures before the region play once.
                while (i < allIds.size && allIds[i] < start) {
                    out.add(allIds[i])
                    i += 1
                }
                val region = allIds.filter { it in start..rr.endMeasureId }
                // Measures 1–5, region 1–4 with 2 passes, and endings on 3 for pass 1 and 4 for
                // pass 2 give 1, 2, 3, 1, 2, 4, 5.
                repeat(maxOf(rr.passes, 1)) {
                    region.forEach { id ->
                        // A measure under volta endings is only played on the passes those endings list.
                        val matching = voltaEndings.filter { id in it.startMeasureId..it.endMeasureId }
                        // Here it is the 0-based pass index, since the inner lambda names its
                        // parameter id.
                        if (matching.isEmpty() || it + 1 in matching.map(VoltaEnding::pass)) out.add(id)
                    }
                }
                firstPendingId = rr.endMeasureId + 1
                // Skips the region so its ids are not appended again.
                while (i < allIds.size && allIds[i] <= rr.endMeasureId) i += 1
            }
            while (i < allIds.size) {
                out.add(allIds[i])
                i += 1
            }
            // Falls back to plain order if every measure was filtered out.
            out.ifEmpty { allIds }
        }

    companion object {
        fun decode(json: String): RecognizedScore {
            // Throws JSONException if the text is not a JSON object.
            val root = JSONObject(json)
            val quality = root.optJSONObject("quality")
            return RecognizedScore(
                schemaVersion = root.optString("schemaVersion", ""),
                engineVersion = root.optString("engineVersion", ""),
                ticksPerQuarter = root.optInt("ticksPerQuarter", 960).coerceAtLeast(1),
                keySignature = root.optJSONObject("keySignature").let {
                    KeySignature(it?.optInt("fifths", 0) ?: 0, it?.optDouble("confidence", 0.0) ?: 0.0)
                },
                timeSignature = root.optJSONObject("timeSignature").let {
                    // Beats and beat type default to 4, floored at 1.
                    TimeSignature(it?.optInt("beats", 4)?.coerceAtLeast(1) ?: 4, it?.optInt("beatType", 4)?.coerceAtLeast(1) ?: 4, it?.optDouble("confidence", 0.0) ?: 0.0)
                },
                measures = root.array("measures").objects().map {
                    Measure(
                        id = it.optInt("id"),
                        sourceSystemId = it.nullableInt("sourceSystemId"),
                        expectedDurationTicks = it.optInt("expectedDurationTicks", 3840),
                        detectedDurationTicks = it.optInt("detectedDurationTicks", 0),
                        rhythmStatus = it.optString("rhythmStatus", ""),
                        repeatStart = it.optBoolean("repeatStart", false),
                        repeatEnd = it.optBoolean("repeatEnd", false),
                        finalBarline = it.optBoolean("finalBarline", false)
                    )
                },
                repeatRegions = root.array("repeatRegions").objects().map {
                    // Missing passes means 2; a missing ending pass means 1.
                    RepeatRegion(it.optInt("startMeasureId"), it.optInt("endMeasureId"), it.optInt("passes", 2))
                },
                voltaEndings = root.array("voltaEndings").objects().map {
                    VoltaEnding(it.optInt("startMeasureId"), it.optInt("endMeasureId"), it.optInt("pass", 1))
                },
                playbackMeasureOrder = root.array("playbackMeasureOrder").ints(),
                beamGroups = root.array("beamGroups").objects().map {
                    BeamGroup(it.optInt("id"), it.array("noteIds").ints(), it.optInt("beamCount", 1))
                },
                tupletGroups = root.array("tupletGroups").objects().map {
                    TupletGroup(it.optInt("id"), it.optInt("measureId"), it.array("noteIds").ints(), it.optInt("actual", 3), it.optInt("normal", 2))
                },
                rests = root.array("rests").objects().map {
                    Rest(it.optInt("id"), it.optInt("measureId"), it.optInt("startTick"), it.optInt("durationTicks"), it.optString("durationKind", "quarter"))
                },
                notes = root.array("notes").objects().map {
                    // Defaults are middle C (60), one quarter (960 ticks), and beamCount 0 when
                    // absent or null.
                    Note(it.optInt("id"), it.optInt("measureId"), it.optInt("midi", 60), it.optString("writtenPitch", ""), it.optInt("startTick"), it.optInt("durationTicks", 960), it.optString("durationKind", "quarter"), it.optBoolean("augmentationDot", false), if (it.has("beamCount") && !it.isNull("beamCount")) it.optInt("beamCount") else 0, it.optString("explicitAccidental", ""), it.optDouble("confidence", 0.0))
                },
                qualityStatus = quality?.optString("status", "") ?: "",
                warnings = root.array("warnings").strings()
            )
        }
    }
}
