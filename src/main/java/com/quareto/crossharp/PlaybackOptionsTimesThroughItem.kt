/*
 * Renders the count-in, repeat-following and times-through controls as one lazy-list item,
 * followed by a short note. Every shown value comes from a constructor parameter, and each
 * interaction only calls back with a requested value. The owner must therefore store that value
 * and recompose with new arguments for anything on screen to change.
 */
package com.quareto.crossharp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PlaybackOptionsTimesThroughItem(
    private val countInEnabled: Boolean,
    private val onCountIn: (Boolean) -> Unit,
    private val followRepeats: Boolean,
    private val onFollowRepeats: (Boolean) -> Unit,
    private val onTimesThrough: (Int) -> Unit,
    private val timesThrough: Int
) {
    @Composable
    fun LazyItemScope.invoke() {
        PlaybackOptionSection {
            ToggleRow("Count in", countInEnabled, onCountIn)
            ToggleRow("Respect repeats", followRepeats, onFollowRepeats)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all leftover width, which pushes the stepper buttons
                // and count to the row's end.
                Text("Times through", Modifier.weight(1f))
                IconButton(
                    onClick = { onTimesThrough(timesThrough - 1) },
                    enabled = timesThrough > 1
                ) { Icon(Icons.Rounded.ExpandMore, "Decrease") }
                Text(
                    "$timesThrough",
                    fontWeight = FontWeight.Bold
                )
                IconButton(
                    onClick = { onTimesThrough(timesThrough + 1) },
                    enabled = timesThrough < 8
                ) { Icon(Icons.Rounded.ExpandLess, "Increase") }
            }
        }
        Text(
            "Times through repeats the complete chosen route.",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp
        )
    }

}
