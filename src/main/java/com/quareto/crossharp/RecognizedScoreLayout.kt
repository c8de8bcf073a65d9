/*
 * Splits a recognized score's measures into systems and sizes each measure for drawing.
 * measureWidth scales a normalized full-bar width by the bar's share of the most common expected
 * duration, or, for an opening pickup, by its share of the median onset count, and never goes
 * below the onset-based minimum from minimumMeasureWidth. makeSystems packs measures greedily in
 * id order using those widths. justifiedWidths then stretches or compresses one system to the
 * canvas, with the same 0.82 fill threshold makeSystems uses.
 */
package com.quareto.crossharp

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal object RecognizedScoreLayout {
    const val reservedHeaderWidth = 74f
    private const val pageContentWidth = 532f
    /**
     * Lets a system's natural widths total up to width / 0.85, about 538.8 for the default 458,
     * because justifiedWidths later compresses them.
     */
    private const val maximumCompression = 0.85f

    fun makeSystems(score: RecognizedScore, availableWidth: Float = pageContentWidth): List<List<RecognizedScore.Measure>> {
        if (score.measures.isEmpty()) return emptyList()
        // With the defaults this is 532 - 74 = 458, and it is never below 220.
        val system = max(availableWidth - reservedHeaderWidth, 220f)
        val systems = mutableListOf<MutableList<RecognizedScore.Measure>>()
        var current = mutableListOf<RecognizedScore.Measure>()
        var width = 0f
        score.measures.sortedBy { it.id }.forEach { measure ->
            val previousSystemId = current.lastOrNull()?.sourceSystemId
            val sourceSystemId = measure.sourceSystemId
            // Breaks where the source system changes, but only once the line is at least 82% full
            // (375.6 of 458); otherwise source boundaries are ignored.
            if (current.isNotEmpty() && previousSystemId != null && sourceSystemId != null && previousSystemId != sourceSystemId && width >= system * 0.82f) {
                systems += current
                current = mutableListOf()
                width = 0f
            }
            val next = measureWidth(measure, score, availableWidth)
            // A measure wider than the limit on its own still gets placed, because the check needs
            // a non-empty line.
            if (current.isNotEmpty() && width + next > system / maximumCompression) {
                systems += current
                current = mutableListOf()
                width = 0f
            }
            current.add(measure)
            width += next
        }
        if (current.isNotEmpty()) systems += current
        return systems
    }

    fun justifiedWidths(
        score: RecognizedScore,
        measures: List<RecognizedScore.Measure>,
        canvasWidth: Float,
        contentLeft: Float,
        engravingScale: Float
    ): List<Float> {
        val source = measures.map { measureWidth(it, score, pageContentWidth) * engravingScale }
        val sourceTotal = source.sum()
        val available = max(canvasWidth - contentLeft, 1f)
        // The last system is the one holding the highest measure id in the score.
        val isLastSystem = measures.lastOrNull()?.id == score.measures.maxOfOrNull { it.id }
        // Natural widths stay when they fit and the line is the last one or under 82% full; a zero
        // total also returns here, so no division by zero follows.
        if ((sourceTotal <= available && (isLastSystem || sourceTotal / available < 0.82f)) || sourceTotal <= 0f) {
            return source
        }
        if (sourceTotal <= available) return source.map { it * (available / sourceTotal) }

        val minimums = measures.map { minimumMeasureWidth(it, score) * engravingScale }
        // Each measure gives up a share of the excess in proportion to its slack above its
        // minimum. With sources 200 and 100, minimums 100 and 80 and 250 available, the excess is
        // 50 and the slacks are 100 and 20, giving 158.3 and 91.7.
        val compressible = source.zip(minimums) { width, minimum -> max(width - minimum, 0f) }
        val compressibleTotal = compressible.sum()
        val excess = sourceTotal - available
        if (compressibleTotal >= excess && compressibleTotal > 0f) {
            return source.zip(compressible) { width, amount -> width - amount * excess / compressibleTotal }
        }

        // The minimum widths do not fit, so the whole system is scaled uniformly.
        return source.map { it * (available / sourceTotal) }
    }

    internal fun measureWidth(
        measure: RecognizedScore.Measure,
        score: RecognizedScore,
        availableWidth: Float = pageContentWidth
    ): Float {
        val normalWidth = normalizedFullMeasureWidth(score, availableWidth)
        val fullDurationTicks = referenceDurationTicks(score)
        val durationRatio = if (isOpeningPickup(measure, score)) {
            // A pickup is sized by its onsets against the median onset count, not by ticks, since
            // its expected duration is a full bar.
            max(onsetCount(measure, score), 1).toFloat() / max(referenceOnsetCount(score), 1)
        } else {
            max(measure.expectedDurationTicks, 1).toFloat() / fullDurationTicks
        }
        val durationWidth = normalWidth * durationRatio
        val minimum = minimumMeasureWidth(measure, score)

        // A dense, nearly full bar grows in whole multiples of the normal measure width.
        if (durationRatio >= 0.95f && minimum > normalWidth * 1.15f) {
            // With a normal width of 100 and a minimum of 170, ceil(1.7) = 2 gives 200.
            val widthUnits = ceil(minimum / normalWidth)
            return normalWidth * widthUnits
        }

        // Never narrower than the space its onsets need.
        return max(durationWidth, minimum)
    }

    internal fun minimumMeasureWidth(measure: RecognizedScore.Measure, score: RecognizedScore): Float {
        val repeatAllowance = (if (measure.repeatStart) 16f else 0f) + (if (measure.repeatEnd) 18f else 0f)
        // Four onsets with a closing repeat give 40 + 3 * 26 + 18 = 136; never less than 64.
        return max(64f, 40f + max(onsetCount(measure, score) - 1, 0) * 26f + repeatAllowance)
    }

    private fun normalizedFullMeasureWidth(score: RecognizedScore, availableWidth: Float): Float {
        val system = max(availableWidth - reservedHeaderWidth, 220f)
        val fullMeasures = score.measures
            .filterNot { isOpeningPickup(it, score) }
            .map { minimumMeasureWidth(it, score) }
            .sorted()
        if (fullMeasures.isEmpty()) return system

        // Takes the 75th-percentile minimum. With 458 and 118, floor(3.88) = 3 bars fit, each
        // 152.7 wide.
        val representativeMinimum = fullMeasures[min(fullMeasures.size * 3 / 4, fullMeasures.lastIndex)]
        val representativeMeasuresPerSystem = max(floor(system / representativeMinimum).toInt(), 1)
        return system / representativeMeasuresPerSystem
    }

    private fun referenceOnsetCount(score: RecognizedScore): Int {
        val counts = score.measures
            .filterNot { isOpeningPickup(it, score) }
            .map { onsetCount(it, score) }
            .filter { it > 0 }
            .sorted()
        // For an even count this picks the upper middle value; with no counts it falls back to 1.
        return counts.getOrNull(counts.size / 2) ?: 1
    }

    private fun onsetCount(measure: RecognizedScore.Measure, score: RecognizedScore): Int =
        (score.notesIn(measure.id).map { it.startTick } + score.restsIn(measure.id).map { it.startTick })
            .distinct()
            .size

    private fun referenceDurationTicks(score: RecognizedScore): Int {
        val completeMeasures = score.measures
            .filterNot { isOpeningPickup(it, score) }
            .map { it.expectedDurationTicks }
            .filter { it > 0 }
        // Ties in frequency go to the larger tick value; with no complete bars it falls back to
        // the first measure's expected duration, floored at 1.
        return completeMeasures
            .groupingBy { it }
            .eachCount()
            .maxWithOrNull(compareBy<Map.Entry<Int, Int>> { it.value }.thenBy { it.key })
            ?.key
            ?: max(score.measures.firstOrNull()?.expectedDurationTicks ?: 1, 1)
    }

    private fun isOpeningPickup(measure: RecognizedScore.Measure, score: RecognizedScore): Boolean =
        measure.id == score.measures.minOfOrNull { it.id } &&
            measure.rhythmStatus.equals("underfull", ignoreCase = true) &&
            measure.detectedDurationTicks > 0 &&
            measure.detectedDurationTicks < measure.expectedDurationTicks
}
