/*
 * Builds the main configuration screen from CrossHarpState, choosing between two layouts with an
 * accelerometer check instead of the window's orientation. Held on its side, the device shows only
 * the harmonica diagram. Upright, it shows a scrolling list of cards. Each card reads state
 * directly and writes changes back through chip, slider and switch callbacks, so recomposition
 * refreshes the other cards. ChoiceChips is the shared chooser: it turns labels into chips and
 * reports selection and clicks by index, so each caller decides what an index means. Scale and
 * bend changes reset selectedOctave to 0, and the octave card resets it again whenever the count
 * of complete octaves changes.
 */
package com.quareto.crossharp

import android.content.Context
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The main screen: harmonica, harp choice, circle of fifths, scale, octave staff, summary and A4.
 * Held physically on its side, the device shows only the harmonica, filling the screen; where the
 * window stays portrait (phones are locked to it) the diagram is turned a quarter to lie along it.
 */
@Composable
fun ConfigurationScreen(state: CrossHarpState, toggleMicrophone: () -> Unit) {
    // The value comes from the accelerometer, so a phone locked to a portrait window still gets
    // the harmonica-only layout when turned on its side.
    val portrait = rememberPhysicalPortrait()
    if (!portrait) {
        // The device lies on its side but the window is still portrait. The diagram is laid out in
        // a box with width and height swapped, then rotated.
        val turn = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
        BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.Center) {
            // Example: after padding, a 400×800 dp window gives an 800×400 box. After a 90° turn
            // it fills the 400×800 space. The diagram's height is then maxWidth, 400 dp.
            val modifier = if (turn) Modifier.requiredSize(maxHeight, maxWidth).rotate(90f) else Modifier
            HarmonicaDiagram(state, modifier, height = if (turn) maxWidth else maxHeight, toggleMicrophone = toggleMicrophone)
        }
        // The early return keeps the card list out of composition while the harmonica fills the
        // screen.
        return
    }
    // Computed once per recomposition, outside the lazy list, and passed to the summary item.
    val coverage = scaleCoverage(state)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the list layout passes showsRotationIcon.
        item { HomeCard { HarmonicaDiagram(state, toggleMicrophone = toggleMicrophone, showsRotationIcon = true) } }
        item { HomeCard { HarpChoice(state) } }
        item { HomeCard { CircleOfFifthsDiagram(state, Modifier.semantics { contentDescription = "Circle of fifths" }) } }
        item { HomeCard { ScaleChoice(state) } }
        item { HomeCard { OctaveStaff(state) } }
        // The helper's result is invoked with the item scope, `this`, inside the item.
        item { ConfigurationScreenHomeCardItem(state, coverage)(this) }
        item { ConfigurationScreenReferencePitchItem(state)(this) }
    }
}

/** True while the accelerometer says the device is upright (or has no accelerometer). */
@Composable
private fun rememberPhysicalPortrait(): Boolean {
    val context = LocalContext.current
    // Starts true, so the screen shows the card list until a reading changes it. Without an
    // accelerometer, nothing is registered and it stays true.
    val portrait = remember { mutableStateOf(true) }
    // Keyed on context. A new context gives a new registration, and the old effect is disposed.
    DisposableEffect(context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = PhysicalPortraitListener(portrait)
        // getDefaultSensor may return null. The let skips registration in that case.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?.let { sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        // The disposal object is built from the same manager and listener that were registered
        // above.
        RememberPhysicalPortraitDisposable(sensorManager, listener)
    }
    return portrait.value
}

/** A padded Material card for one section of the main screen. */
@Composable
fun HomeCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** Summary of the current choice and how much of the scale the harp covers. */
@Composable
fun HomeCardContent(state: CrossHarpState, coverage: ScaleCoverageSummary) {
    SectionTitle("Summary")
    Text(musicText(description(state)), fontSize = 13.sp)
    Text("Complete octaves: ${coverage.completeOctaves} · Partial pitches: ${coverage.partialPitchCount}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** Reference pitch A4, 432–445 Hz, used by playback and the tuner. */
@Composable
fun HomeReferencePitch(state: CrossHarpState) {
    HomeCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Canvas(Modifier.size(28.dp), onDraw = TuningForkIconCanvas)
            Column {
                SectionTitle("Reference pitch")
                Text("A4 = ${state.a4Frequency} Hz", fontSize = 13.sp)
            }
        }
        // Thirteen hertz with 12 intermediate steps gives 14 stops, one per whole hertz from 432
        // to 445. roundToInt turns a float such as 436.9998 into 437.
        Slider(
            value = state.a4Frequency.toFloat(),
            onValueChange = { state.a4Frequency = it.roundToInt() },
            valueRange = 432f..445f,
            steps = 12,
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/**
 * FlowRow needs this opt-in. It wraps chips onto new rows when they don't fit the width.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceChips(labels: List<String>, selected: (Int) -> Boolean, onSelect: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { index, label ->
            FilterChip(selected = selected(index), onClick = { onSelect(index) }, label = { Text(musicText(label)) })
        }
    }
}

/** Register, key and tuning of the current harp, with the chooser and the finder. */
@Composable
private fun HarpChoice(state: CrossHarpState) {
    // The register and the bare key are both derived from this entry built from harpKey and
    // tuning.
    val current = OwnedHarpEntry(state.harpKey, state.tuning)
    SectionTitle("Harp key")
    val registers = HarpRegister.entries
    // Switching register keeps the current bare key if the new register offers it, else takes the
    // register's first key. Example: bare key "F", and the new register's keys lack "F", so its
    // first key is chosen.
    ChoiceChips(registers.map { it.displayName }, { registers[it] == current.register }) { index ->
        val register = registers[index]
        state.selectHarp(register.prefix + (current.bareKey.takeIf { it in register.keys } ?: register.keys.first()))
    }
    val keys = current.register.keys
    // Stock key chips show as selected only when no custom harp is chosen, so a custom harp's key
    // is not marked as a stock pick.
    ChoiceChips(keys, { state.selectedCustomId == null && keys[it] == current.bareKey }) { index ->
        state.selectHarp(current.register.prefix + keys[index])
    }
    SectionTitle("Tuning")
    val choices = availableTuningChoices(state)
    // The list matches choices by index: a custom harp for entries with a known custom id, else
    // null. An id missing from customHarps gives null, so its label falls back to the tuning name.
    val customs = choices.map { entry -> entry.customConfigurationId?.let { id -> state.customHarps.find { it.id == id } } }
    // A custom entry is selected when its id matches selectedCustomId. A stock entry is selected
    // only when no custom harp is chosen and its tuning matches.
    ChoiceChips(
        choices.mapIndexed { index, entry -> customs[index]?.displayName ?: entry.tuning },
        { index -> choices[index].customConfigurationId?.let { it == state.selectedCustomId } ?: (state.selectedCustomId == null && choices[index].tuning == state.tuning) },
    ) { index -> HarpSelectAction(customs[index], state, choices[index])() }
    Row {
        // Opening a detail screen from the tab records nothing on the back stack, so back returns
        // here.
        TextButton(onClick = { state.setDetailScreen(DetailScreen.HarpChooser) }) { Text("Choose harp") }
        TextButton(onClick = { state.setDetailScreen(DetailScreen.HarpFinder) }) { Text("Harp finder") }
    }
}

/** The scales by group, and whether bends count as playable notes. */
@Composable
private fun ScaleChoice(state: CrossHarpState) {
    SectionTitle("Scale")
    // groupBy keeps groups, and the scales within them, in the order they first appear in scales.
    scales.groupBy { it.group }.forEach { (group, members) ->
        Text(group, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        ChoiceChips(members.map { it.name }, { members[it] == state.scale }) { index ->
            state.scale = members[index]
            // A new scale can change which octaves are complete, so the octave choice starts over.
            state.selectedOctave = 0
        }
    }
    Row(
        Modifier.fillMaxWidth().toggleable(state.includeBends, role = Role.Switch) { state.includeBends = it; state.selectedOctave = 0 },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Include bends", Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = state.includeBends, onCheckedChange = null)
    }
}

/** The staff of the selected complete octave, and the choice among the complete octaves. */
@Composable
private fun OctaveStaff(state: CrossHarpState) {
    SectionTitle("Complete octave")
    val count = completeOctavePitches(state).size
    // Another harp, position or scale may offer fewer octaves than the one chosen.
    LaunchedEffect(count) { if (state.selectedOctave >= count) state.selectedOctave = 0 }
    // Returning here skips the staff, since StaffDiagram would have no octave to draw.
    if (count == 0) {
        Text("No complete octave of this scale on this harp.", fontSize = 13.sp)
        return
    }
    StaffDiagram(state)
    // Labels count from 1 while selectedOctave counts from 0, so "Octave 1" is index 0.
    ChoiceChips((1..count).map { "Octave $it" }, { it == state.selectedOctave }) { state.selectedOctave = it }
}
