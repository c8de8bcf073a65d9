/*
 * Renders one row of a lazy list for an owned harp entry, chosen by index, and lets a tap make it
 * the current selection in the shared CrossHarpState. If the entry has a custom configuration id,
 * the id is looked up in state.customHarps. When a match is found, its name, key, tuning and
 * rendering flag drive both the labels and the selection; otherwise the entry's own key and tuning
 * are used. Selection status is worked out again from state on each composition, so the filled or
 * hollow marker follows whatever the click handler last wrote.
 */
package com.quareto.crossharp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class HarpEntryItemContent(private val items: List<OwnedHarpEntry>, private val state: CrossHarpState) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
                val entry = items[index]
                val customConfigurationId = entry.customConfigurationId
                // This is null when the entry has no custom id, and also when the id matches no
                // saved harp; in the second case the row is disabled below.
                val config = customConfigurationId?.let { id -> state.customHarps.firstOrNull { config -> config.id == id } }
                // A custom entry is selected only by an id match. A stock entry needs no custom
                // selection plus an equal key and tuning, so two stock entries with the same key
                // but different tunings are never marked together.
                val isSelected = entry.customConfigurationId?.let { id -> state.selectedCustomId == id } ?: (state.selectedCustomId == null && state.harpKey == entry.key && state.tuning == entry.tuning)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = entry.customConfigurationId == null || config != null) {
                            // Clicks are enabled for stock entries and for custom entries whose
                            // configuration was found, so a custom entry with a dangling id can't
                            // be tapped.
                            config?.let { existing ->
                                state.selectedCustomId = existing.id
                                state.harpKey = existing.harpKey
                                state.tuning = existing.tuning
                                state.trumpeterRendering = existing.trumpeterRendering
                                // Only the custom branch increments the playback session id;
                                // choosing a stock entry leaves it unchanged.
                                state.instrumentPlaybackSessionId += 1
                            } ?: run {
                                // Clearing the custom id is what lets the stock rule in isSelected
                                // match this entry on the next composition.
                                state.selectedCustomId = null
                                state.harpKey = entry.key
                                state.tuning = entry.tuning
                                // A stock entry always turns trumpeterRendering off, whatever the
                                // previous selection had set.
                                state.trumpeterRendering = false
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(musicText(entry.registerKey), modifier = Modifier.width(58.dp), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A found configuration's display name replaces the tuning text.
                        Text(config?.displayName ?: entry.tuning, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        if (config != null) {
                            Text("Custom Seydel", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 8.sp)
                        }
                    }
                    Text(
                        text = entry.register.displayName,
                        modifier = Modifier
                            .background(
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
                                RoundedCornerShape(20.dp),
                            )
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = if (isSelected) "●" else "○",
                        color = if (isSelected) accent else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
                        fontSize = 16.sp,
                    )
                }
                // A divider is drawn after every row, including the last one.
                Divider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}
