/*
 * Shows one song variation as paged sheet music with tab. It plays the variation through the
 * shared MIDI player while highlighting the sounding note, and offers the controls that change
 * playback and the variation. The main screen decodes the score, derives the key shift and the
 * octave placements on the variation's harp, and writes octave, sound and recommendation changes
 * back through state.updateVariation, so the next recomposition reads them from the variation.
 * Playback builds a measure route, turns it into timed note events and hands them to the player; a
 * frame loop then converts elapsed time to ticks to find the highlighted note. Smaller rows,
 * dialogs and pure helpers follow.
 */
package com.quareto.crossharp

import android.graphics.Typeface
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Paper sizes of the printed score. */
enum class SheetMusicPageSize(val displayName: String) {
    USLetter("US Letter"),
    A4("A4"),
    Music9x12("9 × 12 in"),
}

/** One whole-octave shift of the song on the chosen harp and the percent of its notes playable there. */
data class SongOctavePlacement(val octaveShift: Int, val percent: Int)

/** The song detail screen of [CrossHarpState.activeSong]: score pages, playback, octave, shruti box, variations. */
@Composable
fun RecognizedSongDetailScreen(state: CrossHarpState) {
    /**
     * Keyed on Unit, so it is set up once while the screen stays in composition, and its disposal
     * runs when the screen leaves.
     */
    DisposableEffect(Unit, SongVariationPlayerDisposeEffect)
    /**
     * Each early return shows a status line in place of the screen; returning the call works
     * because StatusText returns Unit.
     */
    val song = state.activeSong() ?: return StatusText("No song is selected.")
    /**
     * Falls back to the first variation when the selected id is null or matches none. A song
     * without variations stops here.
     */
    val variation = song.variations.firstOrNull { it.id == state.selectedVariationId } ?: song.variations.firstOrNull()
        ?: return StatusText("This song has no variations.")
    /**
     * Decoded once per JSON string. A decode failure is treated like having no score, so bad JSON
     * shows the status text and doesn't crash.
     */
    val score = remember(variation.recognitionJson) {
        variation.recognitionJson?.let { runCatching { RecognizedScore.decode(it) }.getOrNull() }
    } ?: return StatusText("This song has no score to show or print.")
    /**
     * The key the tune is shown in: the chosen target key, else the tune's own key, else the major
     * key the signature names (2 fifths → D).
     */
    val targetKey = variation.targetKey ?: variation.tuneKey ?: keyForFifths(score.keySignature.fifths)
    /**
     * The source key uses the same fallback as above, but the target is passed as it is, possibly
     * null.
     */
    val keyShift = semitoneShift(variation.tuneKey ?: keyForFifths(score.keySignature.fifths), variation.targetKey)
    /**
     * Keyed on the ids only, so the variation update written here doesn't relaunch it. The
     * recommendation is computed only while the variation reports it as not yet initialized.
     */
    LaunchedEffect(song.id, variation.id) {
        if (!variation.harpRecommendationInitialized) {
            val best = bestSessionRecommendation(state, score, variation)?.evaluation
            state.updateVariation(song.id, variation.id, SongVariationBestMatchLambda(best, targetKey))
        }
    }
    /**
     * Reloaded only when the settings or the custom harps change. Null when neither harp loads,
     * and then the placements come out empty.
     */
    val harp = remember(variation.settings, state.customHarps) { variationHarp(state, variation) }
    /**
     * Recomputed when the score, harp, key shift or bend setting changes, since each of these
     * changes which notes land on playable pitches.
     */
    val placements = remember(score, harp, keyShift, variation.settings.includeBends) {
        octavePlacements(score, harp, keyShift, variation.settings.includeBends)
    }
    /**
     * The highest percent wins. Ties go to the shift nearest zero, because -abs is larger for
     * smaller shifts, so 0 beats ±1 and +1 beats +2. Null when no shift makes any note playable.
     */
    val bestPlacement = placements.maxWithOrNull(compareBy<SongOctavePlacement> { it.percent }.thenBy { -kotlin.math.abs(it.octaveShift) })
    /**
     * An octave shift stored on the variation overrides the best placement. With neither, the
     * shift is 0.
     */
    val octaveShift = variation.harpOctaveShift ?: bestPlacement?.octaveShift ?: 0
    /**
     * A copy used only for display, so pages and the octave section see the resolved shift even
     * when the variation stores none.
     */
    val shown = variation.copy(harpOctaveShift = octaveShift)
    val systems = remember(score) { RecognizedScoreLayout.makeSystems(score) }
    /**
     * The first page holds six systems and later pages seven, so 15 systems give pages of 6, 7 and
     * 2. The filter drops the empty first page when the score has no systems.
     */
    val pages = remember(systems) { (listOf(systems.take(6)) + systems.drop(6).chunked(7)).filter { it.isNotEmpty() } }
    /**
     * Sorted ids feed the range menus, so bars are listed in id order whatever order the score
     * stores them in.
     */
    val measureIds = remember(score) { score.measures.map { it.id }.sorted() }

    val highlightedNoteId = remember { mutableStateOf<Int?>(null) }
    var playing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    /**
     * Keyed on the variation id, so switching variations starts from that variation's stored
     * tempo, or 120 when it has none.
     */
    var bpm by remember(variation.id) { mutableIntStateOf(variation.tempoBpm ?: 120) }
    var countIn by remember { mutableStateOf(false) }
    var followRepeats by remember { mutableStateOf(true) }
    var timesThrough by remember { mutableIntStateOf(1) }
    var wholeSong by remember { mutableStateOf(true) }
    /**
     * Keyed on the score, so a new score resets the range to its first and last bar ids; the range
     * is 0 to 0 when the score has no measures.
     */
    var startMeasureId by remember(score) { mutableIntStateOf(measureIds.firstOrNull() ?: 0) }
    var endMeasureId by remember(score) { mutableIntStateOf(measureIds.lastOrNull() ?: 0) }
    val dronePreviewing = remember { mutableStateOf(false) }
    // Outside the list, so scrolling the setup away doesn't stop a preview that still reads as playing.
    DisposableEffect(dronePreviewing) { DronePreviewDisposable(dronePreviewing) }
    /**
     * Set by each play. A new clock value relaunches the highlight loop below.
     */
    val clock = remember { mutableStateOf<PlaybackClock?>(null) }

    /**
     * Stops any drone preview, then follows repeats or not and keeps only the chosen bars unless
     * the whole song is selected. The route is repeated timesThrough times and transposed by the
     * key shift plus 12 per octave step, so keyShift 2 at octave −1 gives −10. A count-in beat
     * lasts 4/beatType quarters, so 6/8 counts six halves (3 quarters, 1.5 s at 120 BPM). At 480
     * ticks per quarter and 120 BPM, ticksPerSecond is 960. playing turns on only if the player
     * reports no error.
     */
    val play = {
        dronePreviewing.value = false
        val route = score.effectivePlaybackOrder(followRepeats).filter { wholeSong || it in startMeasureId..endMeasureId }
        val events = playbackEvents(score, List(timesThrough) { route }.flatten(), keyShift + 12 * octaveShift)
        val count = if (countIn) MidiNotePlayer.CountIn(score.timeSignature.beats, 4.0 / score.timeSignature.beatType) else null
        MidiNotePlayer.shared.playScore(
            events, score.ticksPerQuarter, bpm, state.a4Frequency.toDouble(), count,
            variation.melodyPlaybackEnabled != false, droneForVariation(variation, targetKey),
        )
        error = MidiNotePlayer.shared.lastError
        playing = error.isEmpty()
        val ticksPerSecond = score.ticksPerQuarter * bpm / 60.0
        val countInSeconds = count?.let { it.count * it.quarterNotesPerCount * 60.0 / bpm } ?: 0.0
        clock.value = PlaybackClock(events, countInSeconds, ticksPerSecond)
    }
    // Follows the sounding note while playing; playback ends with the last note or an error.
    LaunchedEffect(clock.value, playing) {
        // Returns while nothing has played. The effect relaunches whenever clock or playing
        // changes, so stopping ends this loop and a new play starts a fresh one.
        val current = clock.value ?: return@LaunchedEffect
        // The tick at which the last note ends. With no events it is 0, so the loop stops on the
        // first frame after the count-in.
        val endTick = current.events.maxOfOrNull { it.startTick + it.durationTicks } ?: 0
        // Time zero is the first frame after launch, not the moment playScore was called.
        val started = withFrameNanos { it }
        while (playing) {
            // Elapsed seconds minus the count-in, times ticks per second, for example 2.5 s
            // elapsed with a 1.5 s count-in at 960 ticks/s gives tick 960. The value is negative
            // during the count-in, so no note matches then.
            val tick = ((withFrameNanos { it } - started) / 1e9 - current.countInSeconds) * current.ticksPerSecond
            // Events are in start order, so lastOrNull picks the latest-starting sounding note; in
            // a chord the highlight goes to the last one listed.
            highlightedNoteId.value = current.events.lastOrNull { it.startTick <= tick && tick < it.startTick + it.durationTicks }?.noteId
            error = MidiNotePlayer.shared.lastError
            // Ends when the last note has finished or the player reports an error. Setting playing
            // to false also relaunches this effect, which then clears the highlight.
            if (tick > endTick || error.isNotEmpty()) playing = false
        }
        highlightedNoteId.value = null
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
        // Each item gets the page index; the page item receives the resolved variation, the key
        // shift and the shared highlight state.
        items(pages.size) { index ->
            SongVariationPlayerPageItem(song.title, score, pages, shown, state, keyShift, highlightedNoteId)(this, index)
        }
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Stopping tells the player to stop and clears playing at once, without waiting
                // for the frame loop.
                Button(
                    { if (playing) { MidiNotePlayer.shared.stopPlayback(); playing = false } else play() },
                    colors = ButtonDefaults.buttonColors(containerColor = scoreAccent),
                ) { PlayStopLabel(playing) }
                Text("$bpm BPM", Modifier.padding(horizontal = 10.dp), fontWeight = FontWeight.SemiBold)
                // Tempo spans 40–240 BPM. A change applies only to the next play, since play
                // passes the value it has at the time of the call.
                Slider(bpm.toFloat(), BpmChange { bpm = it }, Modifier.weight(1f), valueRange = 40f..240f)
            }
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Receives a semitone step and divides it by 12, so a step of 12 moves one octave
                // and a step under 12 moves nothing. The result is stored on the variation, so a
                // chosen octave then overrides the best placement.
                val onOctave = { semitones: Int ->
                    state.updateVariation(song.id, variation.id, SongVariationCurrentOctaveLambda(octaveShift + semitones / 12))
                }
                // Positive shifts get an explicit "+"; zero and negative shifts print as the
                // number alone.
                Text("Octave ${if (octaveShift > 0) "+" else ""}$octaveShift", Modifier.weight(1f))
                IconButton(OctaveDown(onOctave)) { Icon(Icons.Rounded.ExpandMore, "Octave down") }
                IconButton(OctaveUp(onOctave)) { Icon(Icons.Rounded.ExpandLess, "Octave up") }
            }
        }
        item { WholeSongItem(wholeSong) { wholeSong = it } }
        item {
            Column {
                // Labels show the id plus one, while the values are the ids as text. The two
                // setters keep start ≤ end: with start 3 and end 5, choosing end 1 sets both to 1.
                MeasureRangeItem(
                    startMeasureId, measureIds.map { "Bar ${it + 1}" to it.toString() }, wholeSong,
                    { startMeasureId = it; if (endMeasureId < it) endMeasureId = it }, endMeasureId,
                    { endMeasureId = it; if (startMeasureId > it) startMeasureId = it },
                )
            }
        }
        item {
            Column {
                with(PlaybackOptionsTimesThroughItem(countIn, { countIn = it }, followRepeats, { followRepeats = it }, { timesThrough = it }, timesThrough)) { invoke() }
            }
        }
        item {
            Column {
                // Melody and drone switches are stored on the variation, unlike tempo, range and
                // repeats, which live only in this screen's state.
                with(PlaybackOptionsSoundItem(
                    variation,
                    { state.updateVariation(song.id, variation.id, SongVariationEnabledLambda(it)) },
                    { state.updateVariation(song.id, variation.id, SongVariationDroneEnabledLambda(it)) },
                )) { invoke() }
            }
        }
        item {
            PlaybackOptionSection {
                // A variation without drone settings is shown with defaults. The shared preview
                // flag lets play stop a preview started here.
                DroneSetupContent(variation.droneSettings ?: SongDroneSettings(), targetKey, state, song, variation, dronePreviewing)
            }
        }
        item {
            Column(Modifier.padding(vertical = 8.dp)) {
                // Gets the copy with the resolved shift, so the section shows the shift in use
                // even when the variation stores none.
                OctaveSectionContent(placements, shown, bestPlacement, state, song)
            }
        }
        item {
            PlaybackOptionSection {
                // Each option pairs a display name with the enum name, and valueOf turns the
                // chosen name back into its entry.
                SettingMenuRow("PDF page size", state.sheetMusicPageSize.displayName, SheetMusicPageSize.entries.map { it.displayName to it.name }) {
                    state.sheetMusicPageSize = SheetMusicPageSize.valueOf(it)
                }
            }
        }
        item { Text("Variations", Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold) }
        // Lists every variation of the song, the one on display included.
        items(song.variations.size) { index ->
            with(SongDetailVariationItem(song.variations, song, state)) { Content(index) }
        }
    }
}

/** The playing route's notes and timing, for following the sounding note. */
private class PlaybackClock(
    val events: List<MidiNotePlayer.ScoreEvent>,
    val countInSeconds: Double,
    val ticksPerSecond: Double,
)

@Composable
private fun StatusText(message: String) {
    Text(message, Modifier.fillMaxWidth().padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The harp a variation's settings name: its custom harp, else the stock one; null when neither loads. */
internal fun variationHarp(state: CrossHarpState, variation: SongVariation): HarmonicaModel? =
    variation.settings.customConfigurationId?.let { id -> state.customHarps.firstOrNull { it.id == id } }?.let(::loadCustomHarmonica)
        ?: runCatching { loadHarmonica(variation.settings.harpKey, variation.settings.tuning) }.getOrNull()

/** Each whole-octave shift (−3..3) that makes some of the notes playable on [harp], with their percent. */
internal fun octavePlacements(score: RecognizedScore, harp: HarmonicaModel?, keyShift: Int, includeBends: Boolean): List<SongOctavePlacement> {
    // No harp or no notes gives an empty list, and the screen then falls back to shift 0.
    if (harp == null || score.notes.isEmpty()) return emptyList()
    // With bends included, every pitch the harp can make counts; otherwise only unbent ones, those
    // with bendSteps 0.
    val playable = harp.notesInHoleOrder.filter { includeBends || it.bendSteps == 0 }.map { it.absolutePitch }.toSet()
    // The percent uses integer division, so 7 of 9 notes gives 77. Shifts at 0 percent are
    // dropped, so the list may hold fewer than seven entries, or none.
    return (-3..3).map { shift ->
        SongOctavePlacement(shift, score.notes.count { it.midi + keyShift + 12 * shift in playable } * 100 / score.notes.size)
    }.filter { it.percent > 0 }
}

/** The score's notes along [route] (measure ids in playing order), moved by [transpose], in start order. */
internal fun playbackEvents(score: RecognizedScore, route: List<Int>, transpose: Int): List<MidiNotePlayer.ScoreEvent> {
    // Looked up by id. A route id with no measure is skipped and adds no time.
    val measures = score.measures.associateBy { it.id }
    // A running tick offset: each measure's notes start after the summed playback lengths of the
    // route's earlier entries, so a repeated measure gets a later copy of its notes.
    var offset = 0
    return route.flatMap { id ->
        val measure = measures[id] ?: return@flatMap emptyList()
        // Note starts are relative to their measure. The note id is kept so the highlight can find
        // the drawn note, and repeats yield events that share ids.
        val events = score.notesIn(id).map { MidiNotePlayer.ScoreEvent(offset + it.startTick, it.durationTicks, it.midi + transpose, it.id) }
        // Advanced after mapping, so this measure's notes use the offset from before it. With
        // 1920-tick measures, the third route entry starts at 3840.
        offset += score.playbackLength(measure)
        events
    }.sortedWith(ScoreEventStartTickComparator())
}

/** One page of systems of the score, with the title block on the first page. */
@Composable
fun RecognizedScorePage(
    songTitle: String,
    score: RecognizedScore,
    pageMeasures: List<List<RecognizedScore.Measure>>,
    variation: SongVariation,
    state: CrossHarpState,
    transpose: Int,
    highlightedNoteId: Int?,
    showTitle: Boolean,
    pageStartMeasureIndex: Int,
) {
    val context = LocalContext.current
    // Loaded from the app's assets once per page composition; a missing file makes createFromAsset
    // throw here.
    val musicFont = remember { Typeface.createFromAsset(context.assets, "fonts/Bravura.otf") }
    // The same loader the detail screen uses, so tabs and placements refer to the same harp.
    val harp = remember(variation.settings, state.customHarps) { variationHarp(state, variation) }
    // The smallest id marks the score's first measure, so only the system that starts with it is
    // drawn as the first.
    val firstMeasureId = score.measures.minOfOrNull { it.id }
    Surface(Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = RoundedCornerShape(6.dp), color = Color.White, shadowElevation = 2.dp) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
            if (showTitle) {
                Text(songTitle, Modifier.fillMaxWidth(), color = Color(0xFF111111), fontWeight = FontWeight.Bold, fontSize = 18.sp, textAlign = TextAlign.Center)
                // Null parts are left out; the line disappears when both are null.
                val source = listOfNotNull(variation.attribution, variation.sourceUrl).joinToString(" · ")
                if (source.isNotEmpty()) Text(source, Modifier.fillMaxWidth(), color = Color.DarkGray, fontSize = 11.sp, textAlign = TextAlign.Center)
                Text(
                    musicText("${variation.settings.tuning} · ${variation.settings.harpKey} Harmonica · ${ordinal(variation.settings.position)} position"),
                    Modifier.fillMaxWidth().padding(bottom = 6.dp), color = scoreAccent, fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.Center,
                )
            }
            pageMeasures.forEach { system ->
                // The description names the bars and the tab of each note ("–" where the harp lacks it).
                val tabs = system.flatMap { score.notesIn(it.id) }.joinToString(" ") {
                    // Uses the transpose plus the variation's stored octave shift, or 0 when it
                    // stores none. The screen passes a copy holding the resolved shift.
                    tabFor(harp, it.midi + transpose + 12 * (variation.harpOctaveShift ?: 0)) ?: "–"
                }
                // A fixed 6.4:1 ratio gives every system the same height whatever its number of
                // bars. The description numbers bars as id plus one.
                Canvas(Modifier.fillMaxWidth().aspectRatio(6.4f).semantics { contentDescription = "Bars ${system.first().id + 1}–${system.last().id + 1}: $tabs" }) {
                    drawScoreSystem(this, score, system, variation, harp, transpose, highlightedNoteId, system.first().id == firstMeasureId, musicFont)
                }
            }
        }
    }
}

/** A labelled row that opens a menu of (label, value) options and reports the chosen value. */
@Composable
fun SettingMenuRow(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean = true,
    onSelected: (String) -> Unit,
) {
    val open = remember { mutableStateOf(false) }
    Box {
        // A disabled row ignores taps, so its menu can't open.
        Row(
            Modifier.fillMaxWidth().clickable(enabled) { open.value = true }.padding(horizontal = 15.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f))
            Text(value, color = if (enabled) scoreAccent else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Rounded.ExpandMore, null)
        }
        // Choosing an option closes the menu before reporting the value.
        DropdownMenu(open.value, { open.value = false }) {
            options.forEach { (text, option) ->
                DropdownMenuItem({ Text(text) }, { open.value = false; onSelected(option) })
            }
        }
    }
}

/** A labelled switch row. */
@Composable
fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is the toggle, and the Switch gets no handler, so taps and accessibility go
    // through the row alone.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange).padding(horizontal = 15.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** The outlined card that groups playback option rows. */
@Composable
fun PlaybackOptionSection(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) { Column(content = content) }
}

/** A song or variation row: opens on tap; its menu duplicates, renames and (when given) deletes. */
@Composable
fun SongLibraryRow(
    title: String,
    subtitle: String,
    onDuplicate: () -> Unit,
    onRename: (String) -> Unit,
    onOpen: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    val menuOpen = remember { mutableStateOf(false) }
    val renameOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 15.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(musicText(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Box {
            IconButton({ menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, "More for $title") }
            DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                DropdownMenuItem({ Text("Duplicate") }, SongLibraryRowDuplicate(onDuplicate, menuOpen))
                DropdownMenuItem({ Text("Rename") }, SongLibraryRowOpenRename(menuOpen, renameOpen))
                if (onDelete != null) DropdownMenuItem({ Text("Delete") }, SongLibraryRowOpenDelete(menuOpen, deleteOpen))
            }
        }
    }
    // The name is remembered only while the dialog is shown, so each reopening starts again from
    // the current title.
    if (renameOpen.value) {
        val name = remember { mutableStateOf(title) }
        // Save is disabled for a blank name and passes the name trimmed.
        AlertDialog(
            onDismissRequest = { renameOpen.value = false },
            confirmButton = {
                TextButton({ renameOpen.value = false; onRename(name.value.trim()) }, enabled = name.value.isNotBlank()) { Text("Save") }
            },
            dismissButton = { TextButton({ renameOpen.value = false }) { Text("Cancel") } },
            title = { Text("Rename") },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true, label = { Text("Name") }) },
        )
    }
    // Checking onDelete again lets the smart cast hand it on as non-null.
    if (deleteOpen.value && onDelete != null) {
        AlertDialog(
            onDismissRequest = SongLibraryRowCancelDelete(deleteOpen),
            confirmButton = { TextButton(SongLibraryRowConfirmDelete(onDelete, deleteOpen)) { Text("Delete") } },
            dismissButton = { TextButton(SongLibraryRowCancelDelete(deleteOpen)) { Text("Cancel") } },
            title = { Text("Delete “$title”?") },
        )
    }
}
