package com.quareto.crossharp

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.sqrt

/** Height of one system in layout units; the draw scope's height is scaled to it. */
private const val systemUnits = 88f
private const val letters = "CDEFGAB"
private const val sharpOrder = "FCGDAEB"
private val naturalPitchClasses = intArrayOf(0, 2, 4, 5, 7, 9, 11)
private val ink = Color(0xFF111111)

/** Diatonic step of the bottom staff line (E4) in the treble clef; steps count C4 as 28. */
private const val bottomLineStep = 30
private val sharpSteps = intArrayOf(38, 35, 39, 36, 33, 37, 34)
private val flatSteps = intArrayOf(34, 37, 33, 36, 32, 35, 31)

/** Pitch class of a key's tonic ("D", "F♯m", "Bb major"), 0 (C) when it names none. */
internal fun keyPitchClass(key: String): Int =
    Regex("^[A-G][♯♭#b]?").find(key.trim())?.value?.let { pitchClass(musicText(it)) } ?: 0

/** Semitones from the tune's key to the target key, the nearer way (−5..+6); 0 without a target. */
fun semitoneShift(sourceKey: String, targetKey: String?): Int {
    if (targetKey.isNullOrBlank()) return 0
    val up = (keyPitchClass(targetKey) - keyPitchClass(sourceKey) + 12) % 12
    return if (up > 6) up - 12 else up
}

/** The key signature after moving a key of [fifths] by [shift] semitones (−5 flats to 6 sharps). */
internal fun shiftedFifths(fifths: Int, shift: Int): Int {
    if (shift % 12 == 0) return fifths
    val tonic = Math.floorMod(fifths * 7 + shift, 12)
    val shifted = tonic * 7 % 12
    return if (shifted > 6) shifted - 12 else shifted
}

/** Alteration (−1, 0, +1) the key signature of [fifths] gives each letter C..B. */
private fun keyAlterations(fifths: Int) = IntArray(7) { letter ->
    when {
        fifths > 0 && sharpOrder.indexOf(letters[letter]) < fifths -> 1
        fifths < 0 && sharpOrder.reversed().indexOf(letters[letter]) < -fifths -> -1
        else -> 0
    }
}

/** Diatonic step (C4 = 28) and alteration of [midi] spelled in the key of [fifths]: in the key, else natural, else ♯ (sharp keys) or ♭. */
internal fun spellPitch(midi: Int, fifths: Int): Pair<Int, Int> {
    val pitchClass = Math.floorMod(midi, 12)
    val inKey = keyAlterations(fifths)
    val letter = (0..6).firstOrNull { Math.floorMod(naturalPitchClasses[it] + inKey[it], 12) == pitchClass }
        ?: (0..6).firstOrNull { naturalPitchClasses[it] == pitchClass }
        ?: (0..6).first { naturalPitchClasses[it] == if (fifths >= 0) pitchClass - 1 else (pitchClass + 1) % 12 }
    val alteration = Math.floorMod(pitchClass - naturalPitchClasses[letter] + 6, 12) - 6
    return (Math.floorDiv(midi - alteration, 12) - 1) * 7 + letter to alteration
}

/** The harp tab that plays [midi] with the fewest bends, or null when [harp] has no such note. */
internal fun tabFor(harp: HarmonicaModel?, midi: Int): String? =
    harp?.notesInHoleOrder?.filter { it.absolutePitch == midi }?.minByOrNull { it.bendSteps }?.tab

/**
 * Draws one system of [score]: staff, clef and key (time signature too when [showHeader]), the
 * [measures] with notes moved by [keyShift] and the variation's octave shift, and under each note
 * the tab that plays it on [harp]; [highlightedNoteId] is marked.
 */
fun drawScoreSystem(
    drawScope: DrawScope,
    score: RecognizedScore,
    measures: List<RecognizedScore.Measure>,
    variation: SongVariation,
    harp: HarmonicaModel?,
    keyShift: Int,
    highlightedNoteId: Int?,
    showHeader: Boolean,
    musicFont: Typeface,
) = with(drawScope) {
    val u = size.height / systemUnits
    val space = 6f * u
    val staffTop = 26f * u
    fun y(step: Int) = staffTop + 4 * space - (step - bottomLineStep) * space / 2
    val canvas = drawContext.canvas.nativeCanvas
    val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = musicFont; color = ink.toArgb() }
    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; color = ink.toArgb(); textAlign = Paint.Align.CENTER }
    val bounds = android.graphics.Rect()
    // Draws a glyph with its baseline at [baseline], or its ink centred on [centre] when that is given.
    fun symbol(value: String, x: Float, baseline: Float, sizeInSpaces: Float, color: Color = ink, centre: Boolean = false) {
        glyph.textSize = sizeInSpaces * space
        glyph.color = color.toArgb()
        glyph.getTextBounds(value, 0, value.length, bounds)
        canvas.drawText(value, x, if (centre) baseline - bounds.exactCenterY() else baseline, glyph)
    }
    val pitchShift = keyShift + 12 * (variation.harpOctaveShift ?: 0)
    val fifths = shiftedFifths(score.keySignature.fifths, keyShift)

    // Header: bar number, clef, key signature and, on the first system, the time signature.
    text.textSize = 7f * u
    text.color = Color.Gray.toArgb()
    canvas.drawText("${(measures.firstOrNull()?.id ?: 0) + 1}", 5f * u, staffTop - 8f * u, text)
    symbol("\uD834\uDD1E", 2f * u, y(32), 4f)
    var x = 24f * u
    val keySteps = if (fifths >= 0) sharpSteps else flatSteps
    repeat(minOf(kotlin.math.abs(fifths), 7)) {
        symbol(if (fifths > 0) "♯" else "♭", x, y(keySteps[it]) - (if (fifths > 0) 0f else space * 0.5f), 3f, centre = true)
        x += 6f * u
    }
    if (showHeader) {
        text.textSize = 2.6f * space
        text.color = ink.toArgb()
        canvas.drawText("${score.timeSignature.beats}", x + 6f * u, staffTop + 1.9f * space, text)
        canvas.drawText("${score.timeSignature.beatType}", x + 6f * u, staffTop + 3.9f * space, text)
        x += 14f * u
    }
    val contentLeft = x + 4f * u
    val widths = RecognizedScoreLayout.justifiedWidths(score, measures, size.width, contentLeft, u)
    val staffEnd = contentLeft + widths.sum()
    for (line in 0..4) drawLine(ink, Offset(0f, staffTop + line * space), Offset(staffEnd, staffTop + line * space), 0.7f * u)
    drawLine(ink, Offset(0f, staffTop), Offset(0f, staffTop + 4 * space), 0.9f * u)

    val noteIdsHere = measures.flatMap { m -> score.notesIn(m.id).map { it.id } }.toSet()
    val beams = score.beamGroups.map { group -> group.noteIds.filter { it in noteIdsHere } }.filter { it.size > 1 }
    val beamOf = beams.flatMap { ids -> ids.map { it to ids } }.toMap()
    val heads = HashMap<Int, Offset>()
    val notesById = score.notes.associateBy { it.id }
    var measureX = contentLeft
    measures.forEachIndexed { index, measure ->
        val measureEnd = measureX + widths[index]
        val dotY = listOf(y(33), y(35))
        if (measure.repeatStart) {
            drawLine(ink, Offset(measureX + 1.5f * u, staffTop), Offset(measureX + 1.5f * u, staffTop + 4 * space), 2.4f * u)
            drawLine(ink, Offset(measureX + 5f * u, staffTop), Offset(measureX + 5f * u, staffTop + 4 * space), 0.9f * u)
            dotY.forEach { drawCircle(ink, 1.3f * u, Offset(measureX + 8.5f * u, it)) }
        }
        if (measure.repeatEnd) {
            dotY.forEach { drawCircle(ink, 1.3f * u, Offset(measureEnd - 8.5f * u, it)) }
        }
        if (measure.repeatEnd || measure.finalBarline) {
            drawLine(ink, Offset(measureEnd - 5f * u, staffTop), Offset(measureEnd - 5f * u, staffTop + 4 * space), 0.9f * u)
            drawLine(ink, Offset(measureEnd - 1.5f * u, staffTop), Offset(measureEnd - 1.5f * u, staffTop + 4 * space), 2.4f * u)
        } else {
            drawLine(ink, Offset(measureEnd, staffTop), Offset(measureEnd, staffTop + 4 * space), 0.9f * u)
        }

        // Onsets share the bar's room by the square root of the time until the next onset.
        val notes = score.notesIn(measure.id)
        val rests = score.restsIn(measure.id)
        val ticks = (notes.map { it.startTick } + rests.map { it.startTick }).distinct().sorted()
        val length = score.playbackLength(measure)
        val weights = ticks.mapIndexed { i, tick ->
            sqrt(maxOf((ticks.getOrNull(i + 1) ?: length) - tick, 1).toFloat() / score.ticksPerQuarter)
        }
        val left = measureX + (if (measure.repeatStart) 16f else 8f) * u
        val usable = measureEnd - (if (measure.repeatEnd) 16f else 6f) * u - left
        val onsetX = HashMap<Int, Float>()
        var used = 0f
        ticks.forEachIndexed { i, tick ->
            onsetX[tick] = left + usable * used / weights.sum()
            used += weights[i]
        }

        rests.forEach { rest ->
            val code = when (rest.durationKind) {
                "whole" -> "\uD834\uDD3B"; "half" -> "\uD834\uDD3C"; "quarter" -> "\uD834\uDD3D"
                "eighth" -> "\uD834\uDD3E"; "sixteenth" -> "\uD834\uDD3F"; else -> "\uD834\uDD40"
            }
            symbol(code, onsetX.getValue(rest.startTick), y(34), 4f, centre = true)
        }

        val inForce = HashMap<Int, Int>()
        val keyAlteration = keyAlterations(fifths)
        notes.forEach { note ->
            val pitch = note.midi + pitchShift
            val (step, alteration) = spellPitch(pitch, fifths)
            val headX = onsetX.getValue(note.startTick) + 4f * u
            val headY = y(step)
            heads[note.id] = Offset(headX, headY)
            val highlighted = note.id == highlightedNoteId
            val color = if (highlighted) scoreAccent else ink
            if (highlighted) {
                drawRoundRect(scoreAccent.copy(alpha = 0.16f), Offset(headX - 7f * u, 2f * u), Size(14f * u, 84f * u), CornerRadius(3f * u))
            }
            for (ledger in (bottomLineStep - 2) downTo step step 2) drawLine(ink, Offset(headX - 6f * u, y(ledger)), Offset(headX + 6f * u, y(ledger)), 0.7f * u)
            for (ledger in (bottomLineStep + 10)..step step 2) drawLine(ink, Offset(headX - 6f * u, y(ledger)), Offset(headX + 6f * u, y(ledger)), 0.7f * u)
            // An accidental shows when the note differs from the key or an earlier accidental of the bar.
            if ((inForce[step] ?: keyAlteration[Math.floorMod(step, 7)]) != alteration) {
                symbol(when (alteration) { 1 -> "♯"; -1 -> "♭"; else -> "♮" }, headX - 12f * u, headY - (if (alteration < 0) space * 0.5f else 0f), 3f, color, centre = true)
                inForce[step] = alteration
            }
            val open = note.durationKind == "whole" || note.durationKind == "half"
            val headSize = Size(7.6f * u, 5.4f * u)
            val headTopLeft = Offset(headX - headSize.width / 2, headY - headSize.height / 2)
            if (open) drawOval(color, headTopLeft, headSize, style = Stroke(1.3f * u)) else drawOval(color, headTopLeft, headSize)
            if (note.augmentationDot) {
                drawCircle(color, 1.1f * u, Offset(headX + 7f * u, headY - (if ((step - bottomLineStep) % 2 == 0) space / 2 else 0f)))
            }
            val tab = tabFor(harp, pitch)
            if (tab != null) {
                text.textSize = 8f * u
                text.color = color.toArgb()
                canvas.drawText(tab, headX, 82f * u, text)
            }
        }
        measureX = measureEnd
    }

    // Stems, flags and beams, once every head is placed.
    val stemLength = 3.5f * space
    heads.forEach { (id, head) ->
        val note = notesById.getValue(id)
        if (note.durationKind == "whole") return@forEach
        val group = beamOf[id]
        val groupHeads = group?.mapNotNull { heads[it] } ?: listOf(head)
        val up = groupHeads.map { it.y }.average() > y(34)
        val stemX = if (up) head.x + 3.6f * u else head.x - 3.6f * u
        val stemEnd = if (group == null) {
            if (up) head.y - stemLength else head.y + stemLength
        } else if (up) groupHeads.minOf { it.y } - stemLength else groupHeads.maxOf { it.y } + stemLength
        val color = if (id == highlightedNoteId) scoreAccent else ink
        drawLine(color, Offset(stemX, head.y), Offset(stemX, stemEnd), 0.9f * u)
        val direction = if (up) 1f else -1f
        if (group == null) {
            repeat(note.beamCount) { level ->
                val flagY = stemEnd + direction * level * 4f * u
                val path = Path().apply { moveTo(stemX, flagY); cubicTo(stemX + 2f * u, flagY + direction * 4f * u, stemX + 7f * u, flagY + direction * 5f * u, stemX + 5f * u, flagY + direction * 10f * u) }
                drawPath(path, color, style = Stroke(1.3f * u))
            }
        } else {
            // Each beam level joins neighbours that both reach it; a lone note gets a short stub.
            val position = group.indexOf(id)
            val next = group.getOrNull(position + 1)?.let { notesById[it] }
            val previous = group.getOrNull(position - 1)?.let { notesById[it] }
            for (level in 0 until maxOf(note.beamCount, 1)) {
                val beamY = stemEnd + direction * level * 4f * u
                val nextHead = next?.let { heads[it.id] }
                if (nextHead != null && (level == 0 || next.beamCount > level)) {
                    val nextX = if (up) nextHead.x + 3.6f * u else nextHead.x - 3.6f * u
                    drawLine(ink, Offset(stemX, beamY), Offset(nextX, beamY), 2.4f * u)
                } else if (level > 0 && (previous == null || previous.beamCount <= level)) {
                    val stub = if (next != null) 5f * u else -5f * u
                    drawLine(ink, Offset(stemX, beamY), Offset(stemX + stub, beamY), 2.4f * u)
                }
            }
        }
    }
}
