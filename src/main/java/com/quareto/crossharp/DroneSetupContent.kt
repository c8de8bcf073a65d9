/*
 * Renders the shruti-box drone settings panel for one song variation as a single Compose column.
 * Each control's change callback comes from a call such as DroneKeySetter(state, song, variation,
 * ...), built anew on every recomposition. The panel reads only droneSettings, so an edit appears
 * once the caller passes updated settings back in. The Custom preset gets editable per-voice rows,
 * while every other preset lists its resolved tones as read-only text.
 */
package com.quareto.crossharp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
internal fun DroneSetupContent(
    droneSettings: SongDroneSettings,
    targetKey: String,
    state: CrossHarpState,
    song: SongSummary,
    variation: SongVariation,
    dronePreviewing: MutableState<Boolean>
) {
    Column {

        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Use shruti box", modifier = Modifier.weight(1f)); Switch(droneSettings.enabled, DroneEnabledChanged(state, song, variation, dronePreviewing))
        }
        // Everything below the switch is skipped while the drone is off, so the preview and tone
        // controls only appear when it is enabled.
        if (droneSettings.enabled) {
            // The button's label is built from dronePreviewing and then invoked with the button's
            // row scope as its receiver.
            Button(DronePreviewToggle(variation, droneSettings, targetKey, dronePreviewing), Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp), colors = ButtonDefaults.buttonColors(containerColor = scoreAccent)) { DronePreviewButtonLabel(dronePreviewing)(this) }
            // When tonalCenterOverride is null, the current value shows the same automatic label
            // that the first menu entry uses. Each circle key is both its own label and its own
            // value.
            SettingMenuRow("Tonal center", droneSettings.tonalCenterOverride ?: "Automatic ($targetKey)", listOf("Automatic ($targetKey)" to "") + circleKeys.map { it to it }, true, DroneKeySetter(state, song, variation, dronePreviewing))
            SettingMenuRow("Voices", droneSettings.preset.displayName, DronePreset.entries.map { it.displayName to it.name }, true, DronePresetSetter(state, song, variation, dronePreviewing))
            // Only octaves 2 through 5 are offered, and the chosen number is sent as a string, so
            // "Octave 3" sends "3".
            SettingMenuRow("Root octave", "Octave ${droneSettings.rootOctave}", (2..5).map { "Octave $it" to it.toString() }, true, DroneOctaveSetter(state, song, variation, dronePreviewing))
            // Volume is a 0..1 fraction shown as a rounded percent, so 0.754 displays as 75%.
            Text("Overall volume · ${(droneSettings.volume * 100).roundToInt()}%", Modifier.padding(horizontal = 15.dp, vertical = 4.dp), fontSize = 11.sp)
            Slider(droneSettings.volume.toFloat(), DroneVolumeChanged(state, song, variation, dronePreviewing), Modifier.padding(horizontal = 15.dp), valueRange = 0f..1f)
            // The index is passed to each voice's callbacks along with that voice's setting, so
            // each callback gets the position of the voice in customTones.
            if (droneSettings.preset == DronePreset.Custom) droneSettings.customTones.forEachIndexed { index, setting ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Voice ${index + 1}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)); Switch(setting.enabled, DroneToneEnabledChanged(droneSettings, index, setting, state, song, variation))
                }
                if (setting.enabled) {
                    // semitones indexes droneIntervalNames directly, so it must stay within that
                    // list. Each menu option sends its list index as a string.
                    SettingMenuRow("Interval", droneIntervalNames[setting.semitones], droneIntervalNames.mapIndexed { i, name -> name to i.toString() }, true, ToneIntervalSetter(droneSettings, index, setting, state, song, variation))
                    // Positive offsets get a leading plus, so 1 shows "+1". The labels use a
                    // typographic minus, but the values sent are plain "-1", "0" and "1".
                    SettingMenuRow("Voice octave", if (setting.octaveOffset > 0) "+${setting.octaveOffset}" else setting.octaveOffset.toString(), listOf("−1" to "-1", "0" to "0", "+1" to "1"), true, ToneOffsetSetter(droneSettings, index, setting, state, song, variation))
                    Text("Relative level · ${(setting.gain * 100).roundToInt()}%", Modifier.padding(horizontal = 15.dp), fontSize = 11.sp)
                    Slider(setting.gain.toFloat(), ToneVolumeSetter(droneSettings, index, setting, state, song, variation), Modifier.padding(horizontal = 15.dp), valueRange = 0f..1f)
                }
            }
            else {
                // For a tone with offset -1 under root octave 3, this row shows octave 2.
                droneSettings.resolvedTones().forEach { setting ->
                    val octave = droneSettings.rootOctave + setting.octaveOffset
                    Text("${droneIntervalNames[setting.semitones]} · octave $octave   ${(setting.gain * 100).roundToInt()}%", Modifier.padding(horizontal = 15.dp, vertical = 3.dp), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(7.dp))
            }
        }
    }
}
