/*
 * Shows a card of three rows (detected frequency, target frequency and harp tabs), with an em dash
 * wherever a value is missing.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.util.Locale

internal class TunerDetailsItem(
    private val reading: TunerReading?,
    private val targetFrequency: Double?,
    private val matchingTabs: List<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TunerCard(16.dp, 0.dp) {
            // Two decimals in the device locale, so 440.0 shows as "440.00 Hz".
            TunerDetailRow("Detected", reading?.frequencyHz?.let { "%.2f Hz".format(Locale.getDefault(), it) } ?: "—")
            Divider(color = lineGray)
            TunerDetailRow("Target", targetFrequency?.let { "%.2f Hz".format(Locale.getDefault(), it) } ?: "—")
            Divider(color = lineGray)
            // With a reading but no matching tabs the fallback text shows, and several tabs join
            // with " or ".
            TunerDetailRow(
                "Harp tab",
                if (reading == null) "—" else matchingTabs.ifEmpty { listOf("Not on selected harp") }.joinToString(" or "),
            )
        }
    }
}
