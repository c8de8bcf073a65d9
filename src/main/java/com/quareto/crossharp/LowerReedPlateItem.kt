/*
 * Lazy-list item that shows the config's draw notes and draw valves in a table titled for the
 * lower reed plate.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LowerReedPlateItem(
    config: SeydelConfig,
) {
    ReedPlateTable(
        "Lower reed plate",
        config.drawNotes,
        config.drawValves,
    )
}
