/*
 * Draws the harmonica's notes as Compose views and Canvas pictures: a grid of note cells per hole,
 * a two-staff notation view, a tappable circle of positions, and two tuner gauges. It also works
 * out "complete octaves", which are runs of scale notes from one tonic up to the next that contain
 * every scale degree in rising order. Note lists come from diagramNotesFor, which applies the bend
 * setting, and the octave functions, which read intervals relative to the song key's pitch class.
 * Those results set the cell colours, choose which notes the staff shows, and give the octave and
 * coverage counts that callers can read. Text on the canvases goes through small helpers that draw
 * with the platform Paint on the native canvas, so font size, baseline and centring are handled in
 * one place.
 */
package com.quareto.crossharp

import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fixed colours shared by the drawings and the note cells. The orange also marks octave cells, the
 * active microphone pill, the rotation icon and an off-pitch tuner needle. The indigo marks scale
 * notes that fall outside every complete octave.
 */
private val black = Color(0xFF050505)
private val softGray = Color(0xFFB6B6B6)
private val scaleGreen = Color(0xFF00E426)
private val tonicRed = Color(0xFFFF1515)
private val crossHarpOrange = Color(0xFFD4520B)
private val partialIndigo = Color(0xFF5A50E6)

private val octaveColors = listOf(
    scaleGreen,
    Color(0xFF006BFF),
    Color(0xFF00CFE3),
)

/**
 * Converts each 0..1 channel to 0..255 by multiplying and truncating, so an alpha of 0.5 becomes
 * 127. The result is the packed ARGB int that the platform Paint expects.
 */
private fun Color.toArgb(): Int = android.graphics.Color.argb(
    (alpha * 255).toInt(),
    (red * 255).toInt(),
    (green * 255).toInt(),
    (blue * 255).toInt(),
)

/**
 * Draws one string through a fresh platform Paint on the native canvas. y is the text baseline,
 * not its middle, and with the default CENTER alignment x is the horizontal midpoint of the
 * string.
 */
private fun DrawScope.text(
    value: String,
    x: Float,
    y: Float,
    textSize: Float,
    color: Color = black,
    align: Paint.Align = Paint.Align.CENTER,
    bold: Boolean = false,
) {
    val paint = Paint().apply {
        isAntiAlias = true
        this.textSize = textSize
        this.color = color.toArgb()
        textAlign = align
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    drawContext.canvas.nativeCanvas.drawText(value, x, y, paint)
}

/**
 * Centers the glyph's ink bounds on a target point so notation symbols do not
 * inherit the invisible padding from their font metrics. Treble and bass clef
 * symbols have different bounds, but both can share this visual center.
 */
private fun DrawScope.centeredText(
    value: String,
    x: Float,
    centerY: Float,
    targetHeight: Float,
    color: Color = black,
    align: Paint.Align = Paint.Align.CENTER,
    bold: Boolean = false,
) {
    // The first size is only a guess used for measuring. Ink height rarely equals font size, so
    // the size is then scaled by targetHeight / inkHeight; for example, a 40px size whose glyph
    // measures 32px of ink becomes 50px.
    val paint = Paint().apply {
        isAntiAlias = true
        textSize = targetHeight
        this.color = color.toArgb()
        textAlign = align
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    val ink = android.graphics.Rect()
    paint.getTextBounds(value, 0, value.length, ink)
    // An empty or blank string measures zero height. Scaling is skipped then to avoid dividing by
    // zero, and the text keeps targetHeight as its font size.
    if (ink.height() > 0) {
        paint.textSize *= targetHeight / ink.height()
        paint.getTextBounds(value, 0, value.length, ink)
    }
    // Bounds are measured from the baseline, with top negative above it, so subtracting their
    // midpoint puts the middle of the ink on centerY. Ink from top -30 to bottom 0 gives a
    // baseline 15px below centerY.
    drawContext.canvas.nativeCanvas.drawText(value, x, centerY - (ink.top + ink.bottom) / 2f, paint)
}

/**
 * Sizes and centres the label using only its first character, the note letter. This gives "C♯4"
 * and "C" the same letter height and the same vertical position, whatever follows the letter. The
 * Paint here has no colour because it only measures; the resulting size and baseline are passed on
 * to noteNameLabel. An empty value measures zero height and keeps the unscaled size.
 */
private fun DrawScope.centeredNoteNameLabel(
    value: String,
    x: Float,
    centerY: Float,
    targetHeight: Float,
    color: Color = black,
    bold: Boolean = false,
) {
    val anchor = value.take(1)
    val paint = Paint().apply {
        isAntiAlias = true
        textSize = targetHeight
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    val ink = android.graphics.Rect()
    paint.getTextBounds(anchor, 0, anchor.length, ink)
    if (ink.height() > 0) {
        paint.textSize *= targetHeight / ink.height()
        paint.getTextBounds(anchor, 0, anchor.length, ink)
    }
    noteNameLabel(
        value = value,
        x = x,
        baseline = centerY - (ink.top + ink.bottom) / 2f,
        textSize = paint.textSize,
        color = color,
        bold = bold,
    )
}

/**
 * Keeps the uppercase note letter as the readable anchor while drawing ♯/♭
 * separately and slightly raised.
 */
private fun DrawScope.noteNameLabel(
    value: String,
    x: Float,
    baseline: Float,
    textSize: Float,
    color: Color = black,
    bold: Boolean = false,
) {
    // Only the first ♯ or ♭ is split out. A label with neither symbol is drawn as one centred
    // string through text().
    val accidentalIndex = value.indexOfFirst { it == '♯' || it == '♭' }
    if (accidentalIndex < 0) {
        text(value, x = x, y = baseline, textSize = textSize, color = color, bold = bold)
        return
    }

    // Splits "D♭4" into "D", "♭" and "4". Taking a single character after the index works because
    // ♯ and ♭ are each one UTF-16 char.
    val anchor = value.substring(0, accidentalIndex)
    val accidental = value.substring(accidentalIndex, accidentalIndex + 1)
    val octave = value.substring(accidentalIndex + 1)
    val paint = Paint().apply {
        isAntiAlias = true
        this.textSize = textSize
        this.color = color.toArgb()
        textAlign = Paint.Align.LEFT
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
    val anchorWidth = paint.measureText(anchor)
    val accidentalWidth = paint.measureText(accidental)
    val octaveWidth = paint.measureText(octave)
    // LEFT alignment with a moving cursor lets the three pieces sit side by side. Starting half
    // the total width left of x centres the whole label on x, as the plain path does.
    var cursorX = x - (anchorWidth + accidentalWidth + octaveWidth) / 2f
    drawContext.canvas.nativeCanvas.drawText(anchor, cursorX, baseline, paint)
    cursorX += anchorWidth
    // The accidental is raised by a tenth of the text size, for example 2px at a 20px size.
    drawContext.canvas.nativeCanvas.drawText(accidental, cursorX, baseline - textSize * 0.1f, paint)
    cursorX += accidentalWidth
    drawContext.canvas.nativeCanvas.drawText(octave, cursorX, baseline, paint)
}


/**
 * Gives a note's interval above the key, from 0 to 11. The added 120 keeps the left side
 * nonnegative for differences down to -120, so % never returns a negative value. Example: pitch 60
 * with key pitch class 7 gives (60 - 7 + 120) % 12 = 5.
 */
private fun completeOctaveAssignmentsRelative(pitchClass: Int, note: InstrumentNote): Int {
    return ((note.absolutePitch - pitchClass + 120) % 12)
}

/**
 * Maps each note id in a complete octave to that octave's number, counting from 0 in rising pitch.
 * Only notes whose interval is in the scale take part, and octaves are found between each pair of
 * neighbouring tonics.
 */
private fun completeOctaveAssignments(state: CrossHarpState, notes: List<InstrumentNote>, scale: ScaleDefinition = state.scale): Map<String, Int> {
    // An empty scale yields no assignments, so callers see zero octaves.
    if (scale.intervals.isEmpty()) return emptyMap()
    val pitchClass = pitchClass(state.songKey)
    val requiredIntervals = scale.intervals.sorted()
    // sortedBy is stable, so notes with equal pitch keep their hole order. The search below then
    // picks the first of them.
    val orderedNotes = notes.sortedBy { it.absolutePitch }
    val scaleNotes = orderedNotes.filter { completeOctaveAssignmentsRelative(pitchClass, it) in scale.intervals }
    // These are indexes into scaleNotes, not into orderedNotes; the windows and the searches below
    // use the same indexing.
    val tonicIndexes = scaleNotes.indices.filter { completeOctaveAssignmentsRelative(pitchClass, scaleNotes[it]) == 0 }
    val assignments = mutableMapOf<String, Int>()
    var octave = 0
    // Pairs each tonic with the next higher one, so tonics at [0, 7, 14] give the spans (0, 7) and
    // (7, 14). With fewer than two tonics there are no spans and the map stays empty.
    for ((start, end) in tonicIndexes.windowed(2)) {
        val selectedIndexes = mutableListOf(start)
        var searchStart = start + 1
        var isComplete = true
        // Intervals are matched in ascending order, skipping the lowest, which the starting tonic
        // fills when the scale contains 0. Each search starts after the previous match, so the
        // chosen notes climb. For major [0,2,4,5,7,9,11] between tonics at indexes 0 and 7, it
        // looks for 2 in indexes 1..6, then for 4 after that match, and so on.
        for (interval in requiredIntervals.drop(1)) {
            // The range stops before end, so notes at or above the next tonic never fill a degree.
            // Two tonics of equal pitch side by side leave an empty range, and that span fails.
            val match = (searchStart until end).firstOrNull { completeOctaveAssignmentsRelative(pitchClass, scaleNotes[it]) == interval }
            if (match == null) {
                isComplete = false
                break
            }
            selectedIndexes += match
            searchStart = match + 1
        }
        // An incomplete span uses up no octave number. Numbers therefore stay consecutive, and the
        // largest number plus one equals the count of complete spans.
        if (!isComplete) continue
        selectedIndexes += end
        // A tonic that ends one span also starts the next. putIfAbsent keeps the lower span's
        // number for it.
        selectedIndexes.forEach { assignments.putIfAbsent(scaleNotes[it].id, octave) }
        octave += 1
    }
    return assignments
}

/**
 * With bends off, keeps only unbent notes (bendSteps 0). The result stays in the harmonica's hole
 * order.
 */
private fun diagramNotesFor(state: CrossHarpState): List<InstrumentNote> =
    state.harmonica.notesInHoleOrder.filter { state.includeBends || it.bendSteps == 0 }

/**
 * The largest octave number plus one; with no assignments this is -1 + 1 = 0. The scale parameter
 * lets a caller test a scale other than the selected one.
 */
fun availableOctaveCount(state: CrossHarpState, scale: ScaleDefinition = state.scale): Int =
    (completeOctaveAssignments(state, diagramNotesFor(state), scale).values.maxOrNull() ?: -1) + 1

/**
 * Reports how many complete octaves the playable notes form, and how many other distinct in-scale
 * pitches exist. An empty scale reports 0 and 0.
 */
fun scaleCoverage(state: CrossHarpState): ScaleCoverageSummary {
    if (state.scale.intervals.isEmpty()) return ScaleCoverageSummary(0, 0)

    val notes = diagramNotesFor(state)
    val pitchClass = pitchClass(state.songKey)
    val scaleNotes = notes.filter { ((it.absolutePitch - pitchClass + 120) % 12) in state.scale.intervals }
    val octaveAssignments = completeOctaveAssignments(state, notes)
    val octaveMembers = octaveAssignments.keys
    val octaveNotes = scaleNotes.filter { it.id in octaveMembers }
    val octavePitches = octaveNotes.map { it.absolutePitch }.toSet()

    // Counts distinct in-scale pitches whose notes are outside every complete octave and whose
    // pitch no octave note already plays. A second hole sounding an octave note's pitch is
    // therefore not counted, while in-scale notes below the lowest tonic or above the last
    // complete octave are counted.
    val nonOctavePitches = scaleNotes
        .filter { it.id !in octaveMembers && it.absolutePitch !in octavePitches }
        .map { it.absolutePitch }
        .toSet()
        .size

    return ScaleCoverageSummary(
        completeOctaves = (octaveAssignments.values.maxOrNull() ?: -1) + 1,
        partialPitchCount = nonOctavePitches,
    )
}

private fun availableOctaveCountRelative(pitchClass: Int, note: InstrumentNote): Int {
    return ((note.absolutePitch - pitchClass + 120) % 12)
}

/**
 * Runs the same greedy walk as completeOctaveAssignments but takes its inputs directly and only
 * counts. For the same harmonica, key, scale and bend setting it returns the same number as the
 * state-based overload.
 */
fun availableOctaveCount(harmonica: HarmonicaModel, songKey: String, scale: ScaleDefinition, includeBends: Boolean): Int {
    if (scale.intervals.isEmpty()) return 0
    val pitchClass = pitchClass(songKey)
    val requiredIntervals = scale.intervals.sorted()
    val orderedNotes = harmonica.notesInHoleOrder
        .filter { includeBends || it.bendSteps == 0 }
        .sortedBy { it.absolutePitch }
    val scaleNotes = orderedNotes.filter { availableOctaveCountRelative(pitchClass, it) in scale.intervals }
    val tonicIndexes = scaleNotes.indices.filter { availableOctaveCountRelative(pitchClass, scaleNotes[it]) == 0 }
    var count = 0
    for ((start, end) in tonicIndexes.windowed(2)) {
        // No notes are collected here, because only whether every degree was found matters.
        var searchStart = start + 1
        var complete = true
        for (interval in requiredIntervals.drop(1)) {
            val match = (searchStart until end).firstOrNull { availableOctaveCountRelative(pitchClass, scaleNotes[it]) == interval }
            if (match == null) {
                complete = false
                break
            }
            searchStart = match + 1
        }
        if (complete) count += 1
    }
    return count
}

private fun completeOctaveNotesRelative(pitchClass: Int, note: InstrumentNote): Int {
    return ((note.absolutePitch - pitchClass + 120) % 12)
}

/**
 * Returns each complete octave as its notes, from the lower tonic up to and including the upper
 * tonic, with one note per scale degree in rising order. A seven-note scale gives eight notes per
 * octave, and neighbouring octaves share their boundary tonic note.
 */
private fun completeOctaveNotes(state: CrossHarpState, scale: ScaleDefinition = state.scale): List<List<InstrumentNote>> {
    if (scale.intervals.isEmpty()) return emptyList()
    val pitchClass = pitchClass(state.songKey)
    val requiredIntervals = scale.intervals.sorted()
    val orderedNotes = diagramNotesFor(state).sortedBy { it.absolutePitch }
    val scaleNotes = orderedNotes.filter { completeOctaveNotesRelative(pitchClass, it) in scale.intervals }
    val tonicIndexes = scaleNotes.indices.filter { completeOctaveNotesRelative(pitchClass, scaleNotes[it]) == 0 }
    val octaves = mutableListOf<List<InstrumentNote>>()
    for ((start, end) in tonicIndexes.windowed(2)) {
        val selected = mutableListOf(scaleNotes[start])
        var searchStart = start + 1
        var complete = true
        for (interval in requiredIntervals.drop(1)) {
            val match = (searchStart until end).firstOrNull { completeOctaveNotesRelative(pitchClass, scaleNotes[it]) == interval }
            if (match == null) {
                complete = false
                break
            }
            selected += scaleNotes[match]
            searchStart = match + 1
        }
        if (complete) {
            selected += scaleNotes[end]
            octaves += selected
        }
    }
    return octaves
}

private fun tabFor(note: InstrumentNote): String = note.tab

/**
 * Tab strings per complete octave, in the same order as the pitches from completeOctavePitches.
 */
fun completeOctaveTabs(state: CrossHarpState): List<List<String>> =
    completeOctaveNotes(state).map { notes -> notes.map(::tabFor) }

fun completeOctavePitches(state: CrossHarpState): List<List<Int>> =
    completeOctaveNotes(state).map { notes -> notes.map { it.absolutePitch } }

// Uses the given scale instead of the state's current scale.
fun completeOctavePitches(state: CrossHarpState, scale: ScaleDefinition): List<List<Int>> =
    completeOctaveNotes(state, scale).map { notes -> notes.map { it.absolutePitch } }

// Flat keys spell accidentals with flats; all other keys use sharps.
fun contextualNoteName(pitch: Int, songKey: String): String {
    // Reads the key's root as the text before " /", trimmed, so "E♭ / D♯" is read as "E♭". Any
    // root not in flatKeys, including an unknown one, gets sharp spellings.
    val root = songKey.substringBefore(" /").trim()
    val flatKeys = setOf("F", "B♭", "E♭", "A♭", "D♭", "G♭")
    val names = if (root in flatKeys) {
        listOf("C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B")
    } else {
        listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
    }
    // The double modulo also maps negative pitches into 0..11, so -1 gives index 11, "B".
    return names[((pitch % 12) + 12) % 12]
}

private fun staffStepsFromMiddleC(pitch: Int, displayName: String): Int {
    // Staff positions represent alphabetical note lines/spaces, so accidentals
    // inherit the position of their letter.
    val noteOffset = when (displayName.firstOrNull()) {
        'C' -> 0
        'D' -> 1
        'E' -> 2
        'F' -> 3
        'G' -> 4
        'A' -> 5
        'B' -> 6
        else -> 0
    }
    // pitch / 12 - 5 is the octave relative to the one that holds MIDI 60, and each octave adds
    // seven letter steps. Pitch 60 gives 0 (middle C), 67 "G" gives 4, and 74 "D" gives 7 + 1 = 8.
    // An unknown first letter counts as C.
    return ((pitch / 12) - 5) * 7 + noteOffset
}

private fun noteOutline(state: CrossHarpState, note: InstrumentNote, octaveById: Map<String, Int>): Color? {
    if (state.scale.name == "None") return null
    val pitchClass = pitchClass(state.songKey)
    val interval = ((note.absolutePitch - pitchClass + 120) % 12)
    return when {
        interval == 0 -> tonicRed
        octaveById.containsKey(note.id) -> octaveColors[octaveById.getValue(note.id) % octaveColors.size]
        interval in state.scale.intervals -> softGray
        else -> null
    }
}

private fun DrawScope.noteBubble(
    state: CrossHarpState,
    note: InstrumentNote,
    octaveById: Map<String, Int>,
    center: Offset,
    radius: Float,
    labelSize: Float,
) {
    val color = noteOutline(state, note, octaveById)
    val outlineWidth = maxOf(2f, radius * 0.09f)
    val reading = state.tunerReading
    val isDetected = state.tunerEnabled && reading?.midiNumber == note.absolutePitch

    if (isDetected) {
        val topLeft = Offset(center.x - radius, center.y - radius)
        drawRoundRect(
            color = Color.White,
            topLeft = topLeft,
            size = Size(radius * 2f, radius * 2f),
            cornerRadius = CornerRadius(radius * 0.22f),
        )
        drawRoundRect(
            color = black,
            topLeft = topLeft,
            size = Size(radius * 2f, radius * 2f),
            cornerRadius = CornerRadius(radius * 0.22f),
            style = Stroke(width = 2.dp.toPx()),
        )
    } else if (color != null) {
        drawCircle(Color.White, radius, center)
        val extraBorder = if (color != softGray) 1.dp.toPx() else 0f
        drawCircle(color, radius, center, style = Stroke(outlineWidth + extraBorder))
    }
    
    noteNameLabel(note.displayName, center.x, center.y + labelSize * 0.34f, labelSize)
}

/**
 * Draws a horizontal cents bar whose full width spans 100 cents, with the centre meaning in tune.
 * The detected note is named above the centre and its neighbouring semitones at the sides. Without
 * a reading, the names show "–" and no cursor is drawn.
 */
private fun DrawScope.harmonicaTuner(
    state: CrossHarpState,
    left: Float,
    top: Float,
    width: Float,
    height: Float,
) {
    val reading = state.tunerReading
    val centerX = left + width / 2f
    val centerY = top + height / 2f
    val right = left + width

    // Red at the edges, yellow in between, green in the middle.
    val barBrush = Brush.horizontalGradient(
        colors = listOf(
            Color(0x7FFF0000),
            Color(0x7FFFFF00),
            Color(0x7F00FF00),
            Color(0x7FFFFF00),
            Color(0x7FFF0000),
        ),
        startX = left,
        endX = right,
    )

    drawRoundRect(brush = barBrush, topLeft = Offset(left, top), size = Size(width, height), cornerRadius = CornerRadius(3.dp.toPx()))

    // Center strip marking the in-tune position
    drawRect(
        color = Color(0xFF00E426),
        topLeft = Offset(centerX - 2.dp.toPx(), top),
        size = Size(4.dp.toPx(), height)
    )

    for (i in 1 until 20) {
        val x = left + width * i / 20f
        drawLine(
            color = if (i == 10) black else softGray,
            start = Offset(x, top),
            end = Offset(x, top + height),
            strokeWidth = if (i == 10) 1.dp.toPx() else 0.5f.dp.toPx(),
            pathEffect = if (i == 10) null else PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 1.dp.toPx())),
        )
    }
    drawRoundRect(color = black, topLeft = Offset(left, top), size = Size(width, height), cornerRadius = CornerRadius(3.dp.toPx()), style = Stroke(1.dp.toPx()))

    // Labels every 10 cents at width*tick/100 from the centre, so -40 sits 10% in from the left
    // edge. Only the magnitude is printed; the side shows the sign.
    for (tick in listOf(-40, -30, -20, -10, 10, 20, 30, 40)) {
        text(kotlin.math.abs(tick).toString(), centerX + width * tick / 100f, top + height + 6.dp.toPx(), 5.5f.dp.toPx())
    }

    // The neighbours are spelled with the same key-aware rule as the centre name.
    val centerNote = reading?.let { contextualNoteName(it.midiNumber, state.songKey) } ?: "–"
    val prevNote = reading?.let { contextualNoteName(it.midiNumber - 1, state.songKey) } ?: "–"
    val nextNote = reading?.let { contextualNoteName(it.midiNumber + 1, state.songKey) } ?: "–"

    noteNameLabel(centerNote, centerX, top - 3.dp.toPx(), 9.dp.toPx(), black, true)

    // The neighbouring semitones flank the bar on the left and right
    noteNameLabel(prevNote, left - 18.dp.toPx(), centerY + 3.dp.toPx(), 7.dp.toPx(), black, true)
    text("←", left - 5.dp.toPx(), centerY + 3.dp.toPx(), 7.dp.toPx(), black)
    text("→", right + 5.dp.toPx(), centerY + 3.dp.toPx(), 7.dp.toPx(), black)
    noteNameLabel(nextNote, right + 18.dp.toPx(), centerY + 3.dp.toPx(), 7.dp.toPx(), black, true)

    // The A4 reference sits to the right of the next-note label, at the height of the tick labels.
    text("*A${state.a4Frequency}Hz", right + 30.dp.toPx(), top + height + 6.dp.toPx(), 6.dp.toPx(), black, align = Paint.Align.LEFT)

    reading?.let {
        // Clamping to ±50 keeps the cursor on the bar: +50 gives centerX + width/2, the right
        // edge.
        val cents = it.centsOff.coerceIn(-50.0, 50.0).toFloat()
        val cursorX = centerX + width * cents / 100f
        drawRoundRect(
            color = black,
            topLeft = Offset(cursorX - 2.dp.toPx(), top - 2.dp.toPx()),
            size = Size(4.dp.toPx(), height + 4.dp.toPx()),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
        // The signed offset, with one decimal such as "+12.3", appears only when it is at least 3
        // cents. It uses the device locale.
        if (kotlin.math.abs(it.centsOff) >= 3.0) {
            text(String.format(Locale.getDefault(), "%+.1f", it.centsOff), centerX + 12.dp.toPx(), top - 3.dp.toPx(), 6.dp.toPx(), black, align = Paint.Align.LEFT)
        }
    }
}

@Composable
fun HarmonicaDiagram(state: CrossHarpState, modifier: Modifier = Modifier, height: Dp = 252.dp, toggleMicrophone: (() -> Unit)? = null, showsRotationIcon: Boolean = false) {
    val harmonica = state.harmonica
    val octaveById = completeOctaveAssignments(state, diagramNotesFor(state))
    // The bend rows are set by the deepest bend on any hole, so every column has the same number
    // of rows. With bends off, no bend rows appear.
    val maxBlowBend = if (state.includeBends) {
        harmonica.holes.flatMap { it.blowBends }.maxOfOrNull { it.bendSteps } ?: 0
    } else 0
    val maxDrawBend = if (state.includeBends) {
        harmonica.holes.flatMap { it.drawBends }.maxOfOrNull { it.bendSteps } ?: 0
    } else 0
    // Blow bends are listed deepest first, so the deepest blow bend is the top row. Draw bends run
    // the other way, so the deepest draw bend is the bottom row.
    val blowLevels = if (maxBlowBend > 0) (maxBlowBend downTo 1).toList() else emptyList()
    val drawLevels = if (maxDrawBend > 0) (1..maxDrawBend).toList() else emptyList()

    Column(
        modifier.fillMaxWidth().height(height),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header bar: title/subtitle on the left, microphone toggle and rotation hint on the right
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // A selected custom layout's name wins; otherwise the title is built from the harp
                // key.
                val title = state.selectedCustom?.displayName ?: "${state.displayHarpKey} Harmonica"
                Text(musicText(title), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, lineHeight = 16.sp)
                Text(musicText("Playing in ${state.songKey} · ${state.scale.name}"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 8.sp, maxLines = 1, lineHeight = 11.sp)
            }

            // Microphone toggle pill
            if (toggleMicrophone != null) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(
                            if (state.tunerEnabled) crossHarpOrange else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                            RoundedCornerShape(20.dp)
                        )
                        .clickable(onClick = toggleMicrophone),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(
                            if (state.tunerEnabled) R.drawable.microphone_fill_white else R.drawable.microphone_slash_fill_gray
                        ),
                        contentDescription = if (state.tunerEnabled) "Stop listening" else "Start listening",
                        modifier = Modifier.size(16.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            if (showsRotationIcon) {
                Spacer(Modifier.size(5.dp))
                Image(
                    painter = painterResource(R.drawable.rectangle_landscape_rotate_black),
                    contentDescription = "Rotate device for the landscape harmonica",
                    modifier = Modifier.size(30.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(crossHarpOrange),
                )
            }
        }

        // While listening, the tuner bar (with the current A4) sits between header and holes.
        if (state.tunerEnabled) {
            Canvas(Modifier.fillMaxWidth().height(32.dp)) {
                // The bar is inset 30dp on the left for the previous-note label and ends 60dp
                // before the right edge, leaving room for the next-note label and the A4 text.
                harmonicaTuner(state, 30.dp.toPx(), 13.dp.toPx(), size.width - 90.dp.toPx(), 10.dp.toPx())
            }
        }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            val dynamicLevelCount = blowLevels.size + drawLevels.size
            val gap = 3.dp
            // The rows are the bend rows plus blow, hole number and draw; there is one fewer gap
            // than rows. The height is clamped to 15..30dp. Example: 200dp of height with 4 bend
            // rows gives (200 - 3*6) / 7 = 26dp.
            val cellHeight = minOf(30.dp, maxOf(15.dp, (maxHeight - gap * (dynamicLevelCount + 2)) / (dynamicLevelCount + 3)))
            Row(Modifier.fillMaxWidth().align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                for (hole in harmonica.holes) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(gap)) {
                        for (bend in blowLevels) {
                            // A hole without a bend at this depth gets null, which
                            // StackedHarmonicaNote turns into a blank spacer, keeping rows lined
                            // up across holes.
                            val note = hole.blowBends.firstOrNull { it.bendSteps == bend }
                            StackedHarmonicaNote(state, note, octaveById, cellHeight)
                        }
                        StackedHarmonicaNote(state, hole.blow, octaveById, cellHeight)
                        Box(
                            Modifier.fillMaxWidth().height(cellHeight).background(black, RoundedCornerShape(5.dp)).border(1.dp, black, RoundedCornerShape(5.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(hole.number.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                        StackedHarmonicaNote(state, hole.draw, octaveById, cellHeight)
                        for (bend in drawLevels) {
                            val note = hole.drawBends.firstOrNull { it.bendSteps == bend }
                            StackedHarmonicaNote(state, note, octaveById, cellHeight)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable note cell; a null note becomes an empty spacer of the same height.
 */
@Composable
private fun StackedHarmonicaNote(
    state: CrossHarpState,
    note: InstrumentNote?,
    octaveById: Map<String, Int>,
    cellHeight: Dp,
) {
    if (note == null) {
        Spacer(Modifier.fillMaxWidth().height(cellHeight))
        return
    }

    // With an empty scale, no cell is treated as tonic or scale.
    val scaleActive = state.scale.intervals.isNotEmpty()
    val pitchClass = pitchClass(state.songKey)
    val semitones = ((note.absolutePitch - pitchClass + 120) % 12)
    val isTonic = scaleActive && semitones == 0
    val isOctave = note.id in octaveById
    // The when order below sets the priority: tonic, then octave member, then other scale note.
    // Excluding octave members here means indigo marks only scale notes outside every complete
    // octave.
    val isScale = scaleActive && semitones in state.scale.intervals && !isOctave
    // Only an exact MIDI match with the tuner reading gets the thick green border.
    val isDetected = state.tunerEnabled && state.tunerReading?.midiNumber == note.absolutePitch

    val containerColor = when {
        isTonic -> Color(0xFFC40F17)
        isOctave -> crossHarpOrange.copy(alpha = 0.12f)
        isScale -> partialIndigo.copy(alpha = 0.11f)
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.035f)
    }
    val contentColor = when {
        isTonic -> Color.White
        isOctave -> crossHarpOrange
        isScale -> partialIndigo
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val borderColor = if (isDetected) Color(0xFF00C853) else MaterialTheme.colorScheme.outlineVariant
    val borderWidth = if (isDetected) 3.dp else 1.dp

    Box(
        Modifier.fillMaxWidth().height(cellHeight).background(containerColor, RoundedCornerShape(5.dp)).border(borderWidth, borderColor, RoundedCornerShape(5.dp)).clickable {
            // Tapping plays the note's pitch tuned to the state's A4 reference.
            MidiNotePlayer.shared.playNote(note.absolutePitch, state.a4Frequency.toDouble())
        },
        contentAlignment = Alignment.Center,
    ) {
        // Bent notes use a smaller font size.
        Text(musicText(note.displayName), color = contentColor, fontSize = if (note.bendSteps > 0) 8.sp else 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
fun StaffDiagram(state: CrossHarpState, modifier: Modifier = Modifier, height: Dp = 175.dp, allNotes: Boolean = false) {

    Canvas(
        modifier
            .fillMaxWidth()
            .requiredHeight(height),
    ) {
    // In all-notes mode, every in-scale pitch appears once in rising order; distinctBy keeps the
    // first note of each pitch after sorting.
    val selectedNotes = if (allNotes) {
        val pitchClass = pitchClass(state.songKey)
        diagramNotesFor(state).filter { ((it.absolutePitch - pitchClass + 120) % 12) in state.scale.intervals }
            .sortedBy { it.absolutePitch }
            .distinctBy { it.absolutePitch }
    } else {
        // An out-of-range selectedOctave gives an empty list, and the return below then leaves the
        // whole canvas blank, staff lines included.
        completeOctaveNotes(state).getOrNull(state.selectedOctave).orEmpty()
    }
    val notes = selectedNotes.map { it.absolutePitch }
    val tabs = selectedNotes.map { it.tab }
    if (notes.isEmpty()) return@Canvas
    val displayNames = notes.map { contextualNoteName(it, state.songKey) }
    val staffSteps = notes.zip(displayNames) { pitch, name -> staffStepsFromMiddleC(pitch, name) }
    // staffPositions are where the heads are actually drawn, after moving down by the octaves
    // counted in octaveShifts.
    val octaveShifts = staffSteps.map { octaveShiftForStaffSteps(it) }
    val staffPositions = staffSteps.zip(octaveShifts) { steps, shift -> steps - shift * 7 }
    // A shifted note may sit more than a staff above the normal treble staff.
    // Keep room for the marker and ledger lines.
    val shiftedHeadroom = if (octaveShifts.any { it > 0 }) 1.5f else 0f
    // Each step above position 10, the top treble line, adds half a line of room; position 13 adds
    // 1.5 lines.
    val additionalTopLines = ((staffPositions.maxOrNull() ?: 10) - 10).coerceAtLeast(0) * 0.5f + shiftedHeadroom
    // Likewise, each step below position -10, the bottom bass line, adds half a line of room.
    val additionalBottomLines = ((-10) - (staffPositions.minOrNull() ?: -10)).coerceAtLeast(0) * 0.5f
    val labelColumn = 42.dp.toPx()
    val right = size.width - 8.dp.toPx()
    val desiredPointsPerLine = 10.dp.toPx()
    // pointsPerLine is the gap between staff lines. It is capped at 10dp and shrinks so the 16.5
    // line budget plus the extra room fits the height; at 175dp with no extras it stays at 10dp.
    val pointsPerLine = minOf(desiredPointsPerLine, size.height / (16.5f + additionalTopLines + additionalBottomLines))
    // Centres a 13.5-line block, then drops the top staff by 1.5 lines plus the extra top room to
    // leave space for the tabs. At 175dp with no extras: (175 - 135) / 2 + 15 = 35dp.
    val staffTop = (size.height - (13.5f + additionalTopLines + additionalBottomLines) * pointsPerLine) / 2f + (1.5f + additionalTopLines) * pointsPerLine

    // Musical staff lines remain uniform. Additional pitches are represented with ledger lines.
    val staffLineColor = Color(0xFF252525)
    // The bass system starts six line gaps below the treble, leaving one gap in which middle C's
    // ledger line sits.
    for (systemIndex in 0 until 2) {
        val systemTop = staffTop + systemIndex * pointsPerLine * 6f
        for (line in 0 until 5) {
            val y = systemTop + line * pointsPerLine
            drawLine(
                color = staffLineColor,
                start = Offset(6.dp.toPx(), y),
                end = Offset(right, y),
                strokeWidth = 1.dp.toPx(),
            )
        }
    }
    val clefX = 27.dp.toPx()
    val clefOffset = 2f * pointsPerLine
    val bassTop = staffTop + 6f * pointsPerLine

    // The treble clef is centred on the middle treble line, two lines below staffTop, at 7 lines
    // tall; the bass clef is centred on the middle bass line at 3.4 lines tall.
    centeredText(
        value = "𝄞",
        x = clefX,
        centerY = staffTop + clefOffset,
        targetHeight = 7f * pointsPerLine,
    )
    centeredText(
        value = "𝄢",
        x = clefX,
        centerY = bassTop + clefOffset,
        targetHeight = 3.4f * pointsPerLine,
    )

    // The width right of the 42dp clef column is split evenly, and each head is drawn at the
    // centre of its column.
    val spacing = (right - labelColumn) / notes.size
    // Middle C sits one line below the treble staff.
    val trebleCentralC = staffTop + 5f * pointsPerLine
    val noteWidth = 1.2f * pointsPerLine
    val noteHeight = 0.8f * pointsPerLine
    val labelSize = 0.88f * pointsPerLine + 2.sp.toPx()

    for (index in notes.indices) {
        val x = labelColumn + (index + 0.5f) * spacing
        val noteName = displayNames[index]
        val scalePosition = staffPositions[index]
        // Each position step is half a line upward. Position 2 lands on the bottom treble line,
        // one line above middle C, and position 10 lands on staffTop.
        val y = trebleCentralC - scalePosition * pointsPerLine / 2f
        val octaveShift = octaveShifts[index]
        val octaveLabel = octaveShiftLabel(octaveShift)

        // Frames the whole column of the note the tuner hears, from above the tab to below the
        // name, clamped to the canvas.
        if (state.tunerEnabled && state.tunerReading?.midiNumber == notes[index]) {
            val boxWidth = 0.8f * spacing
            val unclampedTop = staffTop - (additionalTopLines + 3f) * pointsPerLine
            val unclampedBottom = staffTop + 13f * pointsPerLine
            val boxTop = maxOf(unclampedTop, 0f)
            val boxBottom = minOf(unclampedBottom, size.height)

            drawRoundRect(
                color = Color.Blue,
                topLeft = Offset(x - boxWidth / 2f, boxTop),
                size = Size(boxWidth, boxBottom - boxTop),
                cornerRadius = CornerRadius(0.25f * pointsPerLine),
                style = Stroke(width = 1.dp.toPx())
            )
        }

        // Dashed guide lines separate the note columns on both staves.
        val guideLeft = x - spacing / 2f
        drawLine(
            color = Color(0xFF8D8D8D),
            start = Offset(guideLeft, staffTop),
            end = Offset(guideLeft, staffTop + 4f * pointsPerLine),
            strokeWidth = 0.75f.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 2.dp.toPx())),
        )
        drawLine(
            color = Color(0xFF8D8D8D),
            start = Offset(guideLeft, bassTop),
            end = Offset(guideLeft, bassTop + 4f * pointsPerLine),
            strokeWidth = 0.75f.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 2.dp.toPx())),
        )

        val ledgerHalfWidth = noteWidth * 0.6f
        // Draws a short line at a staff position, centred on this column's x and a little wider
        // than the head.
        fun drawLedgerAt(position: Int) {
            val ledgerY = trebleCentralC - position * pointsPerLine / 2f
            drawLine(
                color = staffLineColor,
                start = Offset(x - ledgerHalfWidth, ledgerY),
                end = Offset(x + ledgerHalfWidth, ledgerY),
                strokeWidth = 1.dp.toPx(),
            )
        }

        // Ledger lines above or below the staves, or through middle C
        when {
            // Above the treble staff, ledgers go at even positions 12, 14, … up to the note, so
            // position 13 gets one ledger at 12. Below the bass staff the same runs through -12,
            // -14, …, and middle C at 0 gets its own ledger.
            scalePosition > 10 -> {
                var position = 12
                while (position <= scalePosition) {
                    drawLedgerAt(position)
                    position += 2
                }
            }
            scalePosition < -10 -> {
                var position = -12
                while (position >= scalePosition) {
                    drawLedgerAt(position)
                    position -= 2
                }
            }
            scalePosition == 0 -> drawLedgerAt(0)
        }
        // The 8va or 15ma marker sits 1.4 lines above the head.
        if (octaveLabel.isNotEmpty()) {
            text(octaveLabel, x, y - 1.4f * pointsPerLine, 0.85f * pointsPerLine)
        }
        // drop(1) skips the letter; the names from contextualNoteName carry at most one
        // accidental.
        val accidental = noteName.drop(1).firstOrNull { it == '♯' || it == '♭' }
        accidental?.let {
            centeredText(
                value = it.toString(),
                x = x - noteWidth / 2f - 0.10f * noteWidth,
                centerY = y - 0.22f * pointsPerLine,
                targetHeight = 1.05f * pointsPerLine,
                align = Paint.Align.RIGHT,
            )
        }
        drawOval(color = black, topLeft = Offset(x - noteWidth / 2f, y - noteHeight / 2f), size = Size(noteWidth, noteHeight))
        // The name sits below the bass staff at 11.8 lines; the tab sits one line above the top of
        // the extra room.
        noteNameLabel(noteName, x, staffTop + 11.8f * pointsPerLine, labelSize)
        text(tabs[index], x, staffTop - (additionalTopLines + 1f) * pointsPerLine, labelSize)
    }
    }
}

@Composable
fun CircleOfFifthsDiagram(state: CrossHarpState, modifier: Modifier = Modifier) {
    Canvas(
        modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .pointerInput(Unit) {
                detectTapGestures(onTap = { tap ->
                    // Map the tap angle to the wedge it falls in; wedges start at -105°.
                    val tapCenterX = size.width / 2f
                    val tapCenterY = size.height / 2f
                    val degrees = Math.toDegrees(atan2((tap.y - tapCenterY).toDouble(), (tap.x - tapCenterX).toDouble()))
                    val wedge = ((((degrees + 105.0) % 360.0) + 360.0) % 360.0 / 30.0).toInt() % 12
                    state.position = wedge + 1
                })
            },
    ) {
        // The radius is 46% of the smaller side, leaving a margin of 4% of that side around the
        // ring.
        val radius = minOf(size.width, size.height) * 0.46f
        val center = Offset(size.width / 2f, size.height / 2f)
        val ringSize = Size(radius * 2f, radius * 2f)
        val topLeft = center - Offset(radius, radius)

        val selectedIndex = state.position - 1
        for (position in 1..12) {
            val positionIndex = position - 1
            val key = state.playingKeyForPosition(position)
            // Wedge i spans -105 + 30i to -75 + 30i, so its centre, -90 + 30i, is the angle used
            // for its key and number circles. Position 1 is centred at the top.
            val startAngle = -105f + positionIndex * 30f
            drawArc(positionColors[positionIndex], startAngle, 30f, useCenter = true, topLeft = topLeft, size = ringSize)
            // A white stroke over each wedge separates it from its neighbours.
            drawArc(Color.White, startAngle, 30f, useCenter = true, topLeft = topLeft, size = ringSize, style = Stroke(4.dp.toPx()))
            val angle = Math.toRadians((-90.0 + positionIndex * 30.0))
            val keyCenter = Offset(center.x + radius * 0.79f * cos(angle).toFloat(), center.y + radius * 0.79f * sin(angle).toFloat())
            drawCircle(Color.White, radius * 0.13f, keyCenter)
            drawCircle(if (positionIndex == selectedIndex) Color.Black else Color(0xFFA7A7A7), radius * 0.13f, keyCenter, style = Stroke(if (positionIndex == selectedIndex) 4.dp.toPx() else 1.4f.dp.toPx()))
            noteNameLabel(key, keyCenter.x, keyCenter.y + 6.dp.toPx(), 18.5f.dp.toPx(), bold = true)
            val labelCenter = Offset(center.x + radius * 0.56f * cos(angle).toFloat(), center.y + radius * 0.56f * sin(angle).toFloat())
            drawCircle(Color.White, radius * 0.062f, labelCenter)
            drawCircle(if (positionIndex == selectedIndex) Color.Black else Color(0xFFA7A7A7), radius * 0.062f, labelCenter, style = Stroke(if (positionIndex == selectedIndex) 3.dp.toPx() else 1.dp.toPx()))
            text(position.toString(), labelCenter.x, labelCenter.y + 4.dp.toPx(), 10.5f.dp.toPx(), bold = positionIndex == selectedIndex)
        }

        // Drawn after the loop so the shadow and outline cover the neighbours. The shadow is
        // pushed 4dp outward along the wedge's centre direction. A platform Path and Paint are
        // used here for setShadowLayer.
        val activeStart = -105f + selectedIndex * 30f
        val activeAngle = Math.toRadians((-90.0 + selectedIndex * 30.0))
        val shadowDistance = 4.dp.toPx()
        val selectedWedge = Path().apply {
            moveTo(center.x, center.y)
            // Same bounds and degrees as drawArc, so the shadowed fill lines up with the black
            // outline drawn next.
            arcTo(RectF(topLeft.x, topLeft.y, topLeft.x + ringSize.width, topLeft.y + ringSize.height), activeStart, 30f)
            close()
        }
        val selectedPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = positionColors[selectedIndex].toArgb()
            setShadowLayer(
                9.dp.toPx(),
                cos(activeAngle).toFloat() * shadowDistance,
                sin(activeAngle).toFloat() * shadowDistance,
                0x66000000,
            )
        }
        drawContext.canvas.nativeCanvas.drawPath(selectedWedge, selectedPaint)
        drawArc(Color.Black, activeStart, 30f, useCenter = true, topLeft = topLeft, size = ringSize, style = Stroke(3.5f.dp.toPx()))
        // The key and number circles are drawn again so the wedge's shadow does not cover them.
        val activeKeyCenter = Offset(center.x + radius * 0.79f * cos(activeAngle).toFloat(), center.y + radius * 0.79f * sin(activeAngle).toFloat())
        drawCircle(Color.White, radius * 0.13f, activeKeyCenter)
        drawCircle(Color.Black, radius * 0.13f, activeKeyCenter, style = Stroke(4.dp.toPx()))
        val activeKey = state.playingKeyForPosition(state.position)
        noteNameLabel(activeKey, activeKeyCenter.x, activeKeyCenter.y + 6.dp.toPx(), 18.5f.dp.toPx(), bold = true)
        val activeLabelCenter = Offset(center.x + radius * 0.56f * cos(activeAngle).toFloat(), center.y + radius * 0.56f * sin(activeAngle).toFloat())
        drawCircle(Color.White, radius * 0.062f, activeLabelCenter)
        drawCircle(Color.Black, radius * 0.062f, activeLabelCenter, style = Stroke(3.dp.toPx()))
        text(state.position.toString(), activeLabelCenter.x, activeLabelCenter.y + 4.dp.toPx(), 10.5f.dp.toPx(), bold = true)

        // The disc covers the inner part of every wedge, stopping just inside the number circles,
        // whose inner edge is at 0.56 - 0.062 = 0.498 of the radius.
        val innerRadius = radius * 0.49f
        drawCircle(Color.White, innerRadius, center)
        drawCircle(Color(0xFFA7A7A7), innerRadius, center, style = Stroke(1.5f.dp.toPx()))
        val innerLabelSize = innerRadius * 0.12f
        centeredText("HARP KEY", center.x, center.y - innerRadius * 0.55f, innerLabelSize)
        centeredNoteNameLabel(
            value = state.bareHarpKey,
            x = center.x,
            centerY = center.y - innerRadius * 0.25f,
            targetHeight = innerRadius * 0.30f,
            bold = true,
        )
        centeredText("PLAYING KEY", center.x, center.y + innerRadius * 0.08f, innerLabelSize)
        centeredNoteNameLabel(
            value = state.songKey,
            x = center.x,
            centerY = center.y + innerRadius * 0.40f,
            targetHeight = innerRadius * 0.27f,
            bold = true,
        )
        centeredText(ordinal(state.position) + " POSITION", center.x, center.y + innerRadius * 0.67f, innerRadius * 0.11f)
    }
}

@Composable
fun TunerDiagram(state: CrossHarpState, modifier: Modifier = Modifier) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(
        modifier
            .fillMaxWidth(),
    ) {
        // The pivot is 12dp above the bottom edge. The radius is the smaller of 38% of the width
        // and the height minus 22dp, and when that is not positive nothing is drawn.
        val center = Offset(size.width / 2f, size.height - 12.dp.toPx())
        val radius = minOf(size.width * 0.38f, size.height - 22.dp.toPx())
        if (radius <= 0f) return@Canvas
        // Backdrop arc
        drawArc(secondary.copy(alpha = 0.22f), 205f, 130f, false, Offset(center.x - radius, center.y - radius), Size(radius * 2f, radius * 2f), style = Stroke(10.dp.toPx(), cap = StrokeCap.Round))

        // ±5 cent in-tune zone
        val tunedStart = tunerAngle(-5.0)
        // ±5 cents map to 263.5° and 276.5°, a 13° sweep.
        val tunedEnd = tunerAngle(5.0)
        drawArc(
            color = Color(0xFF21A647),
            startAngle = tunedStart,
            sweepAngle = tunedEnd - tunedStart,
            useCenter = false,
            topLeft = Offset(center.x - radius, center.y - radius),
            size = Size(radius * 2f, radius * 2f),
            style = Stroke(10.dp.toPx(), cap = StrokeCap.Round)
        )

        // Eleven ticks from -50 to 50; the 0 tick is longer, thicker and green.
        for (tick in -50..50 step 10) {
            val tickAngle = Math.toRadians(tunerAngle(tick.toDouble()).toDouble())
            val inner = radius - if (tick == 0) 16.dp.toPx() else 10.dp.toPx()
            drawLine(
                if (tick == 0) Color(0xFF21A647) else secondary,
                tunerPoint(center, inner, tickAngle),
                tunerPoint(center, radius + 8.dp.toPx(), tickAngle),
                if (tick == 0) 3.dp.toPx() else 1.5f.dp.toPx(),
            )
        }

        val reading = state.tunerReading
        // With no reading, the cents default to 0, so the needle points straight up.
        val normalizedCents = reading?.centsOff?.coerceIn(-50.0, 50.0) ?: 0.0
        val needleAngle = Math.toRadians(tunerAngle(normalizedCents).toDouble())
        val needleTip = tunerPoint(center, radius - 20.dp.toPx(), needleAngle)
        
        // Needle color: secondary (no reading), green (within ±5 cents), orange otherwise
        val needleColor = when {
            reading == null -> secondary
            kotlin.math.abs(normalizedCents) <= 5.0 -> Color(0xFF21A647)
            else -> crossHarpOrange
        }

        drawLine(needleColor, center, needleTip, 4.dp.toPx(), cap = StrokeCap.Round)
        drawCircle(needleColor, 7.dp.toPx(), center)
    }
}

/**
 * Canvas angles run clockwise from the right with y pointing down, so 270° is straight up, and
 * each cent adds 1.3°. Example: +20 cents gives 296°.
 */
private fun tunerAngle(cents: Double): Float = (270.0 + cents.coerceIn(-50.0, 50.0) * 1.3).toFloat()
/**
 * Uses the same angle convention as the arcs, but takes the angle in radians.
 */
private fun tunerPoint(center: Offset, radius: Float, angle: Double): Offset =
    Offset(center.x + radius * cos(angle).toFloat(), center.y + radius * sin(angle).toFloat())

/** Number of octaves (0, 1 or 2) a note is shifted down to sit near the treble staff. */
fun octaveShiftForStaffSteps(steps: Int): Int = when {
    // Step 14 is C two octaves above middle C (pitch 84). Steps 15–21 move down one octave and
    // higher steps move down two; for example, 16 becomes position 9, inside the treble staff.
    steps <= 14 -> 0
    steps - 7 <= 14 -> 1
    else -> 2
}

/**
 * Only shifts of 1 and 2 get a marker; any other value gets an empty string and nothing is drawn.
 */
private fun octaveShiftLabel(octaveShift: Int): String = when (octaveShift) {
    1 -> "8va"
    2 -> "15ma"
    else -> ""
}
