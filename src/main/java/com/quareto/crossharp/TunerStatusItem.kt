/*
 * Draws the main tuner card as a lazy-list item. It shows the note name in large type, the cents
 * offset, a diagram driven by the CrossHarpState, a flat-to-sharp scale and a coloured guidance
 * line. Every value arrives through the constructor, and the caller supplies both the guidance
 * text and its colour. Beyond formatting the cents and picking the note colour, nothing is worked
 * out here.
 */
package com.quareto.crossharp

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

internal class TunerStatusItem(
    private val noteName: String,
    private val inTune: Boolean,
    private val cents: Double?,
    private val state: CrossHarpState,
    private val guidance: String,
    private val guidanceColor: Color,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TunerCard(22.dp) {
            // The note turns green only when inTune is true and otherwise uses the theme's
            // onSurface colour; maxLines = 1 keeps a long name on a single line.
            Text(
                text = musicText(noteName),
                color = if (inTune) Color(0xFF21A647) else MaterialTheme.colorScheme.onSurface,
                fontSize = 58.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            // A signed one-decimal format turns -3.24 into "-3.2 cents error" and 5.0 into "+5.0
            // cents error". With null cents, a single space and the fixed 24.dp height keep the
            // line's slot in place.
            Text(
                text = cents?.let { "%+.1f cents error".format(Locale.getDefault(), it) } ?: " ",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .height(24.dp),
            )
            TunerDiagram(state, Modifier
                .fillMaxWidth()
                .height(112.dp))
            // The two equal-weight spacers split the leftover width evenly, so the green 0 sits
            // midway between the flat and sharp labels.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("↑  Flat", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Spacer(Modifier.weight(1f))
                Text("0", color = Color(0xFF21A647), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text("Sharp  ↓", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
            Text(
                text = guidance,
                color = guidanceColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 4.dp),
            )
        }
    }
}
