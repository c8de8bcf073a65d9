/*
 * Renders a bold bar-range caption above start and end bar menu rows inside one playback option
 * section. Both rows share the same option list and receive the inverted whole-song flag.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.MeasureRangeItem(
    startMeasureId: Int,
    measureOptions: List<Pair<String, String>>,
    wholeSong: Boolean,
    onStartMeasure: (Int) -> Unit,
    endMeasureId: Int,
    onEndMeasure: (Int) -> Unit
) {
    Text(
        text = "Bar range",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )

    PlaybackOptionSection {
        // Labels are one-based, so measure id 0 shows as "Bar 1". The chosen string is parsed with
        // toInt, which throws on non-numeric text.
        SettingMenuRow(
            "Start",
            "Bar ${startMeasureId + 1}",
            measureOptions,
            !wholeSong,
            remember(onStartMeasure) { { measureId: String -> onStartMeasure(measureId.toInt()) } }
        )
        SettingMenuRow(
            "End",
            "Bar ${endMeasureId + 1}",
            measureOptions,
            !wholeSong,
            remember(onEndMeasure) { { measureId: String -> onEndMeasure(measureId.toInt()) } }
        )
    }
}
