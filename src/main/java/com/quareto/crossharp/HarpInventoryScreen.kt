package com.quareto.crossharp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An owned harp ranked for a song key and scale: its position and the complete octaves of the
 * scale it plays without and with bends.
 */
data class HarpFinderMatch(val entry: OwnedHarpEntry, val position: Int, val octaves: Int, val octavesWithBends: Int) {
    /** 0 plays the scale without bends, 1 only with bends, 2 not at all. */
    val playabilityRank: Int get() = if (octaves > 0) 0 else if (octavesWithBends > 0) 1 else 2
    val requiresBends: Boolean get() = playabilityRank == 1
}

/** The owned harps: add one, search, filter by register and tuning, remove. */
@Composable
fun HarpInventoryScreen(state: CrossHarpState, onShowIdEntry: () -> Unit) {
    val context = LocalContext.current
    val searchText = remember(calculation = HarpSearchTextInit)
    val excludedRegisters = remember { mutableStateOf(emptySet<HarpRegister>()) }
    val excludedTunings = remember { mutableStateOf(emptySet<String>()) }
    val registers = HarpRegister.entries.filter { register -> state.ownedHarps.any { it.register == register } }
    val tunings = state.ownedHarps.map { it.filterTuning }.distinct()
    val shown = state.ownedHarps.filter { entry ->
        val name = entry.customConfigurationId?.let { id -> state.customHarps.firstOrNull { it.id == id }?.displayName }
        entry.register !in excludedRegisters.value && entry.filterTuning !in excludedTunings.value &&
            listOfNotNull(entry.displayName, entry.register.displayName, name).any { it.contains(searchText.value.trim(), ignoreCase = true) }
    }
    HarpScreenList {
        item { AddHarpCard(state, onShowIdEntry) }
        item {
            OutlinedTextField(searchText.value, { searchText.value = it }, Modifier.fillMaxWidth(), label = { Text("Search harps") }, singleLine = true)
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(registers.size, ItemKeyAt(HarpRegisterNameKey, registers)) { RegisterChip(registers, excludedRegisters)(this, it) }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(tunings.size, ItemKeyAt(IdentityString, tunings)) { TuningChip(tunings, excludedTunings)(this, it) }
            }
        }
        if (shown.isEmpty()) item { EmptyHarpMessage(state)(this) }
        items(shown.size, ItemKeyAt(OwnedHarpEntryId, shown)) { HarpInventoryItem(it, shown, state, context) }
    }
}

/** Picks a register, one of its keys and a tuning, and adds that harp once. */
@Composable
private fun AddHarpCard(state: CrossHarpState, onShowIdEntry: () -> Unit) {
    var register by remember { mutableStateOf(HarpRegister.Standard) }
    var key by remember { mutableStateOf("C") }
    var tuning by remember { mutableStateOf(tuningNames.first()) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp)) {
        FinderChoiceRow("Register", register.displayName, HarpRegister.entries.map { it.displayName }) { name ->
            register = HarpRegister.entries.first { it.displayName == name }
            if (key !in register.keys) key = register.keys.first()
        }
        FinderChoiceRow("Key", key, register.keys) { key = it }
        FinderChoiceRow("Tuning", tuning, tuningNames) { tuning = it }
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = {
                val entry = OwnedHarpEntry(register.prefix + key, tuning)
                if (state.ownedHarps.none { it.id == entry.id }) state.replaceOwnedHarps(state.ownedHarps + entry)
            }) { Text("Add harp") }
            TextButton(onClick = onShowIdEntry) { Text("Import custom harp") }
        }
    }
}

/** The owned harps as rows; choosing one makes it the current harp. */
@Composable
fun HarpChooserScreen(state: CrossHarpState) {
    val owned = state.ownedHarps
    HarpScreenList {
        if (owned.isEmpty()) item { EmptyHarpMessage(state)(this) }
        items(owned.size, ItemKeyAt(HarpSelectorKey, owned)) { HarpEntryItemContent(owned, state)(this, it) }
    }
}

/** Ranks the owned harps for a song key and scale; choosing one sets harp, position, scale and bends. */
@Composable
fun HarpFinderScreen(state: CrossHarpState) {
    val availableScales = scales.filter { it.intervals.isNotEmpty() }
    val targetKeyState = remember { mutableStateOf(circleKeys.getOrElse(circleIndex(state.songKey)) { "C" }) }
    val scaleNameState = remember { mutableStateOf(state.scale.name) }
    val finderScale = availableScales.firstOrNull { it.name == scaleNameState.value } ?: availableScales.first()
    val matches = harpFinderMatches(state, targetKeyState.value, finderScale)
    HarpScreenList {
        item { HarpFinderItemContent(targetKeyState, finderScale, availableScales, scaleNameState) }
        if (matches.isEmpty()) item { EmptyHarpMessage(state)(this) }
        items(matches.size, ItemKeyAt(HarpFinderMatchKey, matches)) { index ->
            val match = matches[index]
            val custom = match.entry.customConfigurationId?.let { id -> state.customHarps.firstOrNull { it.id == id } }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surface)
                    .clickable(onClick = SelectHarpFinderMatch(state, custom, match, finderScale, targetKeyState)).padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(musicText(match.entry.registerKey), Modifier.width(54.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Column(Modifier.weight(1f)) {
                    Text(custom?.displayName ?: match.entry.tuning, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text("${ordinal(match.position)} position", fontSize = 11.sp)
                }
                Text(
                    "${match.octaves} oct · ${match.octavesWithBends} with bends",
                    color = if (match.playabilityRank == 0) scoreAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/** A labelled value that opens a menu of options when tapped. */
@Composable
fun FinderChoiceRow(label: String, value: String, options: List<String>, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(Modifier.fillMaxWidth().clickable { expanded = true }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), fontSize = 14.sp)
            Text(musicText(value), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = accent)
        }
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(musicText(option)) }, onClick = { expanded = false; onSelect(option) })
            }
        }
    }
}

/** A filter chip that shows whether its register or tuning is included. */
@Composable
fun HarpFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected, onClick, label = { Text(label, fontSize = 12.sp) })
}

@Composable
private fun HarpScreenList(content: LazyListScope.() -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}
