/*
 * Draws a full-width, 44 dp tall rounded text button for a lazy list item that calls the
 * toggleMicrophone callback when tapped. Its fill is grey while the tuner is enabled and the
 * accent colour otherwise.
 */
package com.quareto.crossharp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TunerScreenItemButton(
    toggleMicrophone: () -> Unit,
    state: CrossHarpState
) {
    // Clip comes before background so the fill is cut to the 10 dp rounded corners; reversing them
    // would paint square corners.
    TextButton(
        onClick = toggleMicrophone,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (state.tunerEnabled) Color(0xFF888888) else accent)
    ) {
        // Builds the label object from the current state on each recomposition and invokes it to
        // emit the button's content.
        with(TunerScreenItemButtonContent(state)) { invoke() }
    }
}
