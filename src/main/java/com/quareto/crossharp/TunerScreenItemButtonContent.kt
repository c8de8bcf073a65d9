/*
 * Supplies the inside of the tuner's start/stop button: an icon, a gap and a label, with both the
 * icon and the label chosen by state.tunerEnabled.
 */
package com.quareto.crossharp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Its invoke is a RowScope extension, so it can only be called inside a Row scope such as a
 * button's content.
 */
internal class TunerScreenItemButtonContent(private val state: CrossHarpState) {
    @Composable
    operator fun RowScope.invoke() {
        // While tuning, the icon is a stop square. When idle, it is the microphone.
        if (state.tunerEnabled) {
            Text("■", color = Color.White, fontSize = 12.sp)
        } else {
            Image(
                painter = painterResource(R.drawable.microphone_fill_white),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        // The 8 dp gap sits between whichever icon is shown and the label.
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (state.tunerEnabled) "Stop Tuning" else "Start Tuning",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
