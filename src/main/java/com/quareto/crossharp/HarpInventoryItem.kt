/*
 * Draws one row of the owned-harp inventory inside a lazy list item. The entry's configuration id
 * is matched against the state's stored custom harps. When a match exists, the row can be clicked
 * to select it and close the detail screen. It also shows the custom display name and a tag, and
 * gets a Details button. Every row shows the key, the tuning or custom name, a register label and
 * a Remove button.
 */
package com.quareto.crossharp

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.HarpInventoryItem(index: Int, items: List<OwnedHarpEntry>, state: CrossHarpState, context: Context) {
    // Index must lie within items, or the list lookup throws.
    val entry = items[index]
    // Null when the entry has no configuration id or no stored custom harp has that id; with
    // duplicate ids the first match wins.
    val custom = entry.customConfigurationId?.let { id -> state.customHarps.firstOrNull { it.id == id } }
    // Clicking is disabled for plain entries, so only matched custom rows can select themselves
    // and clear the detail screen.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surface).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(10.dp)).clickable(enabled = custom != null) { custom?.let { config -> state.selectCustom(config); state.detailScreen = DetailScreen.None } }.padding(start = 14.dp, top = 8.dp, end = 5.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed width keeps the key column aligned from row to row.
        Text(musicText(entry.registerKey), Modifier.width(54.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Weight 1 gives this column all space left over by the fixed-width key and the trailing
        // label and buttons.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(custom?.displayName ?: entry.tuning, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            if (custom != null) Text("Custom Seydel", color = Color(0xFF777777), fontSize = 8.sp)
        }
        Text(entry.register.displayName, Modifier.background(MaterialTheme.colorScheme.onSurface.copy(alpha = .08f), RoundedCornerShape(20.dp)).padding(horizontal = 8.dp, vertical = 5.dp), color = Color(0xFF777777), fontSize = 8.sp, fontWeight = FontWeight.Bold)
        // Only rows with a matched custom configuration get a Details button.
        if (custom != null) TextButton(onClick = OpenCustomHarpDetail(state, custom)) { Text("Details") }
        // A custom entry also deletes its stored configuration; removing it deselects it.
        TextButton(onClick = RemoveHarpAction(custom, state, entry, this, context), content = {
            Text("Remove", color = Color.Red)
        })
    }
}
