/*
 * Draws a rounded, full-width surface card in a lazy list item with two choice rows, key and
 * scale, split by a divider. Each row writes the picked value into a caller-owned MutableState.
 * The key row reads that state back, but the scale row shows finderScale's name, so a new scale
 * appears only once the caller passes a matching finderScale.
 */
package com.quareto.crossharp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HarpFinderItemContent(
    targetKeyState: MutableState<String>,
    finderScale: ScaleDefinition,
    availableScales: List<ScaleDefinition>,
    scaleNameState: MutableState<String>,
) {
    // Clipping before background keeps the fill inside the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // remember, keyed on the state object, keeps one callback instance across recompositions
        // until a different state is passed.
        FinderChoiceRow(
            "Key",
            targetKeyState.value,
            circleKeys,
            remember(targetKeyState) { { key: String -> targetKeyState.value = key } },
        )
        Divider(color = MaterialTheme.colorScheme.outlineVariant)
        FinderChoiceRow(
            "Scale",
            finderScale.name,
            availableScales.map { it.name },
            remember(scaleNameState) { { name: String -> scaleNameState.value = name } },
        )
    }
}
