/*
 * Builds the tuner tab from state.tunerReading. It works out whether the note is in tune, the
 * guidance text and color, the note name with octave, the reference frequency and the harp tabs
 * that play the pitch. It then hands these to three lazy-list items. With no reading the name is a
 * dash, the frequency is null and the tab list is empty.
 */
package com.quareto.crossharp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/** The tuner tab: the detected note and its cents, the frequencies and harp tabs, and the start/stop button. */
@Composable
fun TunerScreen(state: CrossHarpState, toggleMicrophone: () -> Unit) {
    val reading = state.tunerReading
    // Uses the same ±5 cent bound as tunerGuidance: exactly 5.0 still counts as in tune, 5.1 does
    // not.
    val inTune = reading != null && abs(reading.centsOff) <= 5.0
    val (guidance, guidanceColor) = tunerGuidance(reading, state.tunerEnabled)
    val status = TunerStatusItem(
        reading?.let { noteName(it.midiNumber) + (it.midiNumber / 12 - 1) } ?: "—",
        inTune, reading?.centsOff, state, guidance, guidanceColor,
    )
    val details = TunerDetailsItem(
        reading,
        reading?.let { PitchTracker.hzFromMidi(it.midiNumber.toDouble(), state.a4Frequency.toDouble()) },
        reading?.let { heard -> state.harmonica.notesInHoleOrder.filter { it.absolutePitch == heard.midiNumber }.map { it.tab } }.orEmpty(),
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { with(status) { invoke() } }
        item { with(details) { invoke() } }
        item { TunerScreenItemButton(toggleMicrophone, state) }
    }
}

/** Within ±5 cents the note is in tune; sharper notes are bent down, flatter ones played with less bend. */
internal fun tunerGuidance(reading: TunerReading?, listening: Boolean): Pair<String, Color> = when {
    // Checked in order: no reading comes first, where the text depends only on whether the tuner
    // is listening, then sharp, then flat, otherwise in tune.
    reading == null -> (if (listening) "Play a note" else "Start the tuner to listen") to Color(0xFF777777)
    reading.centsOff > 5.0 -> "Too sharp: bend it lower ↓" to Color(0xFFD4520B)
    reading.centsOff < -5.0 -> "Too flat: ease the bend, raise it ↑" to Color(0xFFD4520B)
    else -> "In tune" to Color(0xFF21A647)
}

/** A rounded surface card whose content is laid out in a column. */
@Composable
fun TunerCard(horizontalPadding: Dp, verticalPadding: Dp = horizontalPadding, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the surface fill is rounded, and padding comes after so it
    // insets the content inside the card.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        content = content,
    )
}

/** One label/value line of the tuner's details card. */
@Composable
fun TunerDetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Text(musicText(value), fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
