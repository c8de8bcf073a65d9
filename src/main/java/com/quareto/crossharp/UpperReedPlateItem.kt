/*
 * Lazy-list item that shows the config's blow notes and blow valves in a table titled for the
 * upper reed plate.
 */
package com.quareto.crossharp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.UpperReedPlateItem(
    config: SeydelConfig,
) {
    ReedPlateTable(
        "Upper reed plate",
        config.blowNotes,
        config.blowValves,
    )
}
